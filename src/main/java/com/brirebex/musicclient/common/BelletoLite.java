package com.brirebex.musicclient.common;

/**
 * Storage locations of the recognition side of the app.
 */
public class BelletoLite {

	public static class SDPATH {
		// 离线录音保存目录
		public static final String SDPATH_BELLETO_RECORD = CommonDefine.SD_CARD_ROOT_PATH + "record/";
	}
}
