/*
 * Runs a class's main in a child JVM started with the current java binary and classpath. It sends
 * the child's standard output and error to temporary files and returns the exit code and both
 * outputs read back as UTF-8.
 */
package com.meltatra.xslui.xslutil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a command's main in a new JVM, as its users start it. */
class MainRunner {
    int exitCode;
    String out;
    String err;

    static MainRunner run(Class main, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(Arrays.asList(args));
        File outFile = File.createTempFile("stdout", ".txt");
        File errFile = File.createTempFile("stderr", ".txt");
        MainRunner r = new MainRunner();
        // Files instead of pipes keep the child from stalling on a full pipe buffer while waitFor
        // blocks.
        r.exitCode = new ProcessBuilder(cmd).redirectOutput(outFile).redirectError(errFile).start().waitFor();
        r.out = new String(Files.readAllBytes(outFile.toPath()), "UTF-8");
        r.err = new String(Files.readAllBytes(errFile.toPath()), "UTF-8");
        outFile.delete();
        errFile.delete();
        return r;
    }
}
