package com.meltatra.xslui.xslutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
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
        File errFile = File.createTempFile("stderr", ".txt");
        errFile.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectError(errFile).start();
        MainRunner r = new MainRunner();
        r.out = read(p.getInputStream());
        r.exitCode = p.waitFor();
        r.err = new String(java.nio.file.Files.readAllBytes(errFile.toPath()), "UTF-8");
        return r;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return bytes.toString("UTF-8");
    }
}
