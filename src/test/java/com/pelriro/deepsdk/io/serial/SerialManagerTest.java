/*
 * Uses a pseudo-terminal that a python3 child process opens and holds. SerialManager opens it at
 * 9600 baud with 8 data bits, 2 stop bits and no parity. stty then reads the settings back to
 * check the speed, the two stop bits and the raw-mode flags. Opening a path that does not exist
 * must return false.
 */
package com.pelriro.deepsdk.io.serial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class SerialManagerTest {
    @Test
    public void opensAPtyWithTheAskedLineSettings() throws Exception {
        // a pseudo-terminal kept open by a child process, which prints its name
        Process pty = new ProcessBuilder("python3", "-c",
                "import os,pty,sys; m,s=pty.openpty(); print(os.ttyname(s), flush=True); sys.stdin.read()").start();
        // The child blocks reading its stdin, which keeps the pty open until the finally block
        // destroys the process.
        try {
            // The child's first output line is the path of the terminal side of the pty.
            String path = new BufferedReader(new InputStreamReader(pty.getInputStream())).readLine();
            // Linux's pty driver keeps 8 data bits and no parity whatever is asked
            assertTrue(SerialManager.getInstance().openSerialPort(new SerialConfig(path, 9600, 8, 2, 'N', true)));
            Process stty = new ProcessBuilder("stty", "-F", path, "-a").start();
            String settings = new String(stty.getInputStream().readAllBytes());
            // Splitting on spaces and semicolons yields whole flag words, so a flag such as -echo
            // has to match exactly and not as part of a longer word.
            List<String> words = Arrays.asList(settings.split("[\\s;]+"));
            assertTrue(settings, settings.contains("speed 9600 baud"));
            assertTrue(settings, words.containsAll(List.of("cs8", "cstopb", "-parenb", "-icanon", "-echo", "-opost")));

            assertFalse(SerialManager.getInstance().openSerialPort(new SerialConfig("/dev/no-such-tty", 9600, 8, 1, 'N', false)));
        } finally {
            pty.destroy();
        }
    }
}
