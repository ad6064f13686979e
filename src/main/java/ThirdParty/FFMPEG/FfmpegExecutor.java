/*
 * Runs the ffmpeg executable bundled in the app's native library folder as a child process and
 * hands each line of its output to an ExecutorListener. execute() puts the executable in front of
 * the caller's arguments and starts the process with stderr merged into stdout. It then starts a
 * ProcessOutputReader thread on that output. The reader calls onLine for each line and calls
 * stop() when the output ends. It calls onFinish() in every case, including after a read error.
 */
package ThirdParty.FFMPEG;

import GeneralFunction.Logger;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FfmpegExecutor {
    private Context context = null;
    private Process process = null;
    /**
     * Set once the process and its reader have started; stop() destroys the process only while it
     * is set.
     */
    private boolean running = false;

    public FfmpegExecutor(Context context, ExecutorListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void log(String message, int level) {
        Logger.log("FFmpegExe", message, level);
    }

    private class ProcessOutputReader extends Thread {
        InputStream stream;

        ProcessOutputReader(InputStream inputStream) {
            this.stream = inputStream;
        }

        @Override
        public void run() {
            InputStreamReader inputStreamReader;
            BufferedReader bufferedReader;
            String line;
            try {
                inputStreamReader = new InputStreamReader(this.stream);
                bufferedReader = new BufferedReader(inputStreamReader);
                // readLine returns null once the process closes its output, which ends the loop.
                while (true) {
                    line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else if (listener != null) {
                        listener.onLine(line);
                    }
                }
                log("FFMpeg command finish!!", 3);
                // Destroys the process and clears running once the output has ended.
                FfmpegExecutor.this.stop();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // In finally, so the listener learns of the end even after an IOException.
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }
    }

    public int execute(ArrayList<String> commands) {
        ArrayList<String> arraylist = new ArrayList<>();

        // The ffmpeg executable is shipped as a native library and run from the native library folder
        arraylist.add(0, "./libffmpeg_exe.so");
        arraylist.addAll(commands);
        String[] commandLine = arraylist.toArray(new String[1]);

        // The relative path ./libffmpeg_exe.so resolves against this working directory.
        File workingDir = new File(context.getApplicationInfo().nativeLibraryDir);
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        processBuilder.directory(workingDir);
        // ffmpeg writes its progress to stderr, so merging lets the single reader see it.
        processBuilder.redirectErrorStream(true);

        try {
            process = processBuilder.start();
            new ProcessOutputReader(process.getInputStream()).start();

            running = true;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // Returns as soon as the process starts, without waiting for it; -1 means only that
        // starting failed.
        return 0;
    }

    public void stop() {
        if (running) {
            process.destroy();
        }
        running = false;
    }

    private ExecutorListener listener = null;

    public interface ExecutorListener {
        void onFinish();

        void onLine(String line);
    }
}
