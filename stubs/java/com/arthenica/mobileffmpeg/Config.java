// Replacement for mobile-ffmpeg's Config (not served): return codes and the output of the last ffmpeg or ffprobe run.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile String lastCommandOutput = "";

    /**
     * Everything the last command printed, stdout and stderr together.
     */
    public static String getLastCommandOutput() {
        return lastCommandOutput;
    }

    /**
     * Runs the binary with the arguments and waits for it. Its exit code is returned as is: ffmpeg
     * and ffprobe exit 0 on success and 255 when stopped by a signal, which matches
     * RETURN_CODE_SUCCESS and RETURN_CODE_CANCEL. A process that cannot be started gives 1, and an
     * interrupted wait stops the process and gives RETURN_CODE_CANCEL. The process gets no input,
     * so a question such as whether to overwrite a file is answered no.
     */
    static int run(String binary, String[] arguments, StringBuilder output) {
        String[] command = new String[arguments.length + 1];
        command[0] = binary;
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            java.io.Reader reader = new java.io.InputStreamReader(process.getInputStream(), java.nio.charset.StandardCharsets.UTF_8);
            char[] buffer = new char[8192];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                output.append(buffer, 0, read);
            }
            return process.waitFor();
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            return RETURN_CODE_CANCEL;
        } catch (java.io.IOException e) {
            if (process != null) process.destroy();
            output.append(e);
            return 1;
        } finally {
            lastCommandOutput = output.toString();
        }
    }
}
