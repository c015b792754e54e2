/*
 * Stand-in for a cloud store's upload SDK: the callback of an upload, called on the main thread.
 */
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

	/** The store's JSON reply to a successful upload. */
	public abstract void onSuccess(JSONObject obj);

	/** The upload failed: the file could not be read, the request failed or the store refused it. */
	public abstract void onFailure(Exception ex);
}
