/*
 * Plain state for one stream: time marks, reader and decoder handles, a preview bitmap, frame
 * chunks with read and write indices, end and closed flags, and pending ids. PlayerController
 * creates one of these in its constructor.
 */
package ui_Controller.state;

import GeneralFunction.stream.FrameSource;
import GeneralFunction.video.FrameData;
import GeneralFunction.video.FrameDecoder;
import ThirdParty.stream.StreamReader;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class StreamBuffer {

	public int index = 0;
	public long startTime = 0;
	public long endTime = 0;
	public long lastTime = 0;
	public long baseTime = 0;
	public long offsetTime = 0;
	public long totalTime = 0;
	public FrameSource frameSource = null;
	public StreamReader reader = null;
	public Bitmap preview = null;
	public FrameDecoder decoder = null;
	public ArrayList<FrameData> chunks = new ArrayList<FrameData>();
	public boolean eof = false;
	public boolean closed = false;
	public int readIndex = 0;
	public int writeIndex = 0;
	/**
	 * rate starts at 1, while the indices and times start at 0.
	 */
	public int rate = 1;
	public ArrayList<Integer> pendingIds = new ArrayList<Integer>();
}
