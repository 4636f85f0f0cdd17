package com.pelriro.deepsdk;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: a process the build makes (the MCU stand-in, or a JVM) and the lines it prints. */
public final class Mcu {
    public final Process process;
    /**
     * Lines are added by the reader thread and read by the test thread.
     */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    public Mcu(String... command) throws IOException {
        // Error output is merged into standard output, so one reader sees every line and the child
        // can't stall on an unread error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    // Each line is echoed with the program's file name in front, to tell processes
                    // apart in the test log.
                    System.out.println("[" + new File(command[0]).getName() + "] " + line);
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon, so the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** The MCU stand-in on 127.0.0.1:19500, with ISP parameter 0 when given. */
    public static Mcu start(String... ispParameter) throws Exception {
        // java.library.path is taken as one directory; a list of several paths would not name a
        // file.
        String binary = new File(System.getProperty("java.library.path"), "mcu").getPath();
        Mcu mcu = ispParameter.length == 0 ? new Mcu(binary, "19500") : new Mcu(binary, "19500", ispParameter[0]);
        mcu.expect("MCU listening on 127.0.0.1:19500");
        return mcu;
    }

    /**
     * Waits until a line ending with the given one has been printed; JUnitCore's progress dot can
     * come first on the same line.
     */
    public void expect(String line) throws InterruptedException {
        // 600 tries 50 ms apart: up to 30 s.
        for (int i = 0; i < 600 && !printed(line); i++) {
            Thread.sleep(50);
        }
        // The message lists every line seen, for diagnosis.
        assertTrue("no line '" + line + "' in " + lines, printed(line));
    }

    private boolean printed(String line) {
        return lines.stream().anyMatch(printedLine -> printedLine.endsWith(line));
    }

    public void stop() throws InterruptedException {
        process.destroy();
        // waitFor returns only once the process has exited, so a following start doesn't meet the
        // old one.
        process.waitFor();
    }
}
