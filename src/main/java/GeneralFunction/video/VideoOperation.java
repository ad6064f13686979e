/*
 * Builds ffmpeg argument lists for trimming a file or pushing it to an RTMP target, then runs them
 * through an FfmpegExecutor. Each operation wraps the caller's OperationListener in an executor
 * listener. That listener logs every output line and the finish at level 3, then forwards them.
 * The most recently created executor is kept in a shared field so that cancel can stop it.
 */
package GeneralFunction.video;

import GeneralFunction.Logger;

import ThirdParty.FFMPEG.FfmpegExecutor;

import android.content.Context;

import java.util.ArrayList;

public class VideoOperation {

    /**
     * Each trim or broadcast call replaces this, so cancel reaches only the latest run. It stays
     * null until the first call, so cancelling before then does nothing.
     */
    private FfmpegExecutor processor = null;

    private void log(String log, int logLevel){
        Logger.log("VideoOperation", log, logLevel);
    }

    public void cancel(){
        if (processor != null){
            processor.stop();
        }
    }

    public int trimVideo(Context context, String inputVideoInfo, String outputVideoInfo,
                         int startSecond, int endSecond, final OperationListener listener){
        FfmpegExecutor.ExecutorListener executorListener = new FfmpegExecutor.ExecutorListener() {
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
        ArrayList<String> args = new ArrayList<>();
        args.add("-i");
        args.add(inputVideoInfo);
        // start half a second before the requested start second
        args.add("-ss");
        // Start 10 yields "9.5"; start 0 stays at the beginning.
        args.add(String.valueOf(Math.max(0, startSecond - 0.5)));
        args.add("-c");
        args.add("copy");
        args.add("-to");
        // An end of 20 becomes "20.1", which stops a tenth of a second past the requested end.
        args.add(endSecond + ".1");
        args.add(outputVideoInfo);

        processor = new FfmpegExecutor(context, executorListener);
        return processor.execute(args);
    }

    public int broadcast(Context context, String inputFileInfo, String outputTargetRtmp, final OperationListener listener){
        FfmpegExecutor.ExecutorListener executorListener = new FfmpegExecutor.ExecutorListener() {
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

        ArrayList<String> args = new ArrayList<>();
        // -re reads the input at its native frame rate, so the file is sent at playback speed
        // rather than as fast as possible.
        args.add("-re");
        args.add("-i");
        args.add(inputFileInfo);
        args.add("-c");
        args.add("copy");
        // RTMP carries the flv container, so the output format is forced here.
        args.add("-f");
        args.add("flv");
        args.add(outputTargetRtmp);
        processor = new FfmpegExecutor(context, executorListener);
        return processor.execute(args);
    }

    public interface OperationListener{
        void onOutput(String output);
        void onEnd();
    }
}
