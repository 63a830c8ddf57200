/*
 * Receives a player's profile as strings on success, or an error id on failure.
 */
package com.dalreno.sdk.http;

public interface PlayerCallBackInterface {
	void onSuccess(String playerid, String nickname, String profession, String lvl, String gang,String diamonds,String viplvl,String gamename,String servicename);
	void onFailure(String errorID);
}
