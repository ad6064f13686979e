package GeneralFunction.video;

import GeneralFunction.Logger;

import ThirdParty.FFMPEG.FfmpegExecutor;

import android.content.Context;

import java.util.ArrayList;

public class VideoOperation {

    private FfmpegExecutor processor = null;

    private void log(String log, int logLevel){
        Logger.log("VideoOperation", log, logLevel);
    }

    public void cancel(){
        // Nothing to stop before any operation has started.
        if (processor != null){
            processor.stop();
        }
    }

    public int trimVideo(Context context, String inputVideoInfo, String outputVideoInfo,
                         int startSencond, int endSecond, final OperationListener listener){
        FfmpegExecutor.ExecutorListener listener1 = new FfmpegExecutor.ExecutorListener() {
            @Override
            public void onFinish() {
                log("trim End", 3);
                listener.onEnd();
            }

            @Override
            public void onLine(String message) {
                log("trim: " + message, 3);
                listener.onOutput(message);
            }
        };
        ArrayList<String> al = new ArrayList<>();
        al.add("-i");
        al.add(inputVideoInfo);
        // start half a second before the requested start second
        al.add("-ss");
        // Start 10 yields "9.5"; start 0 stays at the beginning.
        al.add(String.valueOf(Math.max(0, startSencond - 0.5)));
        // Streams are copied without re-encoding.
        al.add("-c");
        al.add("copy");
        al.add("-to");
        // End 20 yields "20.1", a tenth of a second past the requested end.
        al.add(endSecond + ".1");
        al.add(outputVideoInfo);

        // Each call replaces the stored executor, so cancel() stops only the most recent
        // operation.
        processor = new FfmpegExecutor(context, listener1);
        return processor.execute(al);
    }

    public int broadcast(Context context, String inputFileInfo, String outputTargetRtmp, final OperationListener listener){
        FfmpegExecutor.ExecutorListener listener1 = new FfmpegExecutor.ExecutorListener() {
            @Override
            public void onFinish() {
                log("broadcastFile End", 3);
                listener.onEnd();
            }

            @Override
            public void onLine(String line) {
                log("broadcastFile: " + line, 3);
                listener.onOutput(line);
            }
        };

        ArrayList<String> al = new ArrayList<>();
        // -re reads input at its native rate so the file is sent in real time; RTMP targets expect
        // FLV, hence -f flv.
        al.add("-re");
        al.add("-i");
        al.add(inputFileInfo);
        al.add("-c");
        al.add("copy");
        al.add("-f");
        al.add("flv");
        al.add(outputTargetRtmp);
        processor = new FfmpegExecutor(context, listener1);
        return processor.execute(al);
    }

    public interface OperationListener{
        void onOutput(String output);
        void onEnd();
    }
}
