/*
 * Describes one video stream of a channel by its index, its Codec and an integer resolution code,
 * and turns that code into a label for display. All three values are set in the constructor and
 * can be replaced through setters.
 */
package com.zendavel.qvr.qtshttp.qvrstation;

import com.zendavel.qvr.decoder.Codec;

public class QVRStreamEntry {
	private Codec mCodec;
	private int mResolution;
	private int mStreamIndex = 0;

	public QVRStreamEntry(int streamIndex,
			Codec codec,
			int resolution) {
		mStreamIndex = streamIndex;
		mCodec = codec;
		mResolution = resolution;
	}

	/**
	 * Maps codes 1 to 11 to fixed labels, for example 4 gives "HD (720p)" and 6 gives "Full HD
	 * (1080p)". Any other code, such as 0 or 12, matches no case and keeps the starting value
	 * "Full HD".
	 */
	public String getResolutionDisplayString() {
		String displayString = "Full HD";
		switch (mResolution) {
			case 1:
				displayString = "QCIF";
				break;
			case 2:
				displayString = "CIF";
				break;
			case 3:
				displayString = "VGA (480p)";
				break;
			case 4:
				displayString = "HD (720p)";
				break;
			case 5:
				displayString = "FHD (1080p)";
				break;
			case 6:
				displayString = "Full HD (1080p)";
				break;
			case 7:
				displayString = "WQHD (1440p)";
				break;
			case 8:
				displayString = "4K UHD (2160p)";
				break;
			case 9:
				displayString = "WHUXGA (4800p)";
				break;
			case 10:
				displayString = "Over 7680p";
				break;
			case 11:
				displayString = "DUHD (2160P)";
				break;

		}
		return displayString;
	}

	public int getStreamIndex() {
		return mStreamIndex;
	}

	public void setStreamIndex(int streamIndex) {
		this.mStreamIndex = streamIndex;
	}

	public Codec getCodec() {
		return mCodec;
	}

	public void setCodec(Codec codec) {
		this.mCodec = codec;
	}

	public void setResolution(int resolution) {
		mResolution = resolution;
	}

	public int getResolution() {
		return mResolution;
	}
}
