/*
 * Plain bean: four private text fields behind getter and setter pairs, with no checking or
 * conversion. The version and the force flag stay strings, so any comparison with the installed
 * version or with "1" happens in callers.
 */
package com.nornenex.ezhouxing.bean;

/**
 * The app update check's answer: the new version, its release note, the download URL of the
 * package and the force-update flag ("1" forces the update); each stays null when the answer
 * lacks it.
 */
public class UpdateInfo {

	private String version;
	private String releaseNote;
	private String downloadUrl;
	private String forceUpdate;

	public String getReleaseNote() {
		return releaseNote;
	}

	public void setReleaseNote(String releaseNote) {
		this.releaseNote = releaseNote;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(String forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
