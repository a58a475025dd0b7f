import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SparkTest {

    // From the shipped input/output.csv the first pass adds A C D, the second A B C D, the third
    // nothing. Their merged (A,D) value keeps A's sum (0.900390625) below B's (1.125); a loop that
    // stopped after one pass would pick A, and one that never ends hits the timeout.
    @Test(timeout = 120000)
    public void mainPrintsResultOfShippedInput() {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Spark.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String n = System.lineSeparator();
        assertTrue(out.toString().contains(n + "Result" + n + "B: 1.125" + n));
    }
}
