import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StackFaultTest extends Phone {
    @Test
    void anActionThatPopsBelowTheFrameIsCaught() {
        // action 22 pops an index from the empty stack
        String trace = FaultyScriptTest.run(new byte[] {127 - 22, 0});
        assertTrue(trace.contains("corrupt stack detected! (-1 : 0)"), trace);
    }
}
