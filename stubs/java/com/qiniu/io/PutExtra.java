/*
 * Stand-in for a cloud store's upload SDK: extra form fields sent with an upload. Its "key" names
 * the stored file when IO.putFile gets IO.UNDEFINED_KEY as the key.
 */
package com.qiniu.io;

import java.util.HashMap;
import java.util.Map;

public class PutExtra {
	public Map<String, String> params = new HashMap<String, String>();
}
