package com.fenvetix.mpos.model;

public class UpdateInfo {
	public String lastAppVersion = "";
	public String appupdateType = "";
	public String downUrl = "";
	public String TermVersion = "";
	public String TermDownUrl = "";
	public String TermUpdateType = "";
}
