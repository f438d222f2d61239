import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

class FaultyScriptTest extends Phone {
    /** Starts a new game on the given bytecode and returns what the run printed until it ended. */
    static String run(byte[] script) {
        toTitle();
        setField("bytecode", script);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            press(FIRE);
            waitFor(() -> !(Boolean) field("running"), 10);
        } finally {
            System.setOut(out);
        }
        assertFalse((Boolean) field("running"), "a fault ends the run");
        return printed.toString();
    }

    @Test
    void aFaultPrintsTheTraceAndEndsTheRun() {
        // push 1, push 0, divide: the division by zero is the fault
        String trace = run(new byte[] {(byte) (1 - 112), (byte) (0 - 112), 5, 0});
        assertTrue(trace.contains("Exception: java.lang.ArithmeticException: / by zero (pc=2,fp=0,lp=0)"), trace);
        assertTrue(trace.contains("   at start (bci+2)"), "the symbol table names the frame: " + trace);
    }
}
