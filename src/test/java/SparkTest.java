import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class SparkTest {

    // From the shipped input/output.csv the first pass adds A C D, the second A B C D, the third
    // nothing. Their merged (A,D) value keeps A's sum (0.900390625) below B's (1.125); a loop that
    // stopped after one pass would pick A, and one that never ends hits the timeout.
    @Test(timeout = 120000)
    public void mainPrintsResultOfShippedInput() {
        assertTrue(run().contains(resultLine("B: 1.125")));
    }

    // A repeated edge line counts once, so the first pass, which adds A B C, is not taken for a
    // pass that adds nothing; the second adds A B C D (0.375), which lifts A to 1.125.
    @Test(timeout = 120000)
    public void repeatedLineDoesNotEndTheLoopEarly() throws Exception {
        Path input = Paths.get("input/output.csv");
        byte[] shipped = Files.readAllBytes(input);
        try {
            Files.write(input, "A,B,0.5\nA,B,0.5\nA,B,0.5\nB,C,0.5\nC,D,0.5\n".getBytes("UTF-8"));
            assertTrue(run().contains(resultLine("A: 1.125")));
        } finally {
            // Restores the shipped bytes even when the assertion fails, so the other test still
            // reads the original input.
            Files.write(input, shipped);
        }
    }

    private static String run() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            // Static state outlives each call to main within one JVM, so the flag is set again
            // before every run.
            Spark.isContinue = true;
            Spark.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    private static String resultLine(String line) {
        String n = System.lineSeparator();
        // Matching whole lines right after "Result" keeps "B: 1.125" from matching inside a longer
        // line such as "B: 1.1250".
        return n + "Result" + n + line + n;
    }
}
