// Rewrites support-library AARs to androidx in place: java -classpath <jetifier-processor> Jetify.java <aar>...
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * One processor, built from the default mapping configuration, serves every path on the command
 * line; with no arguments nothing is read or written.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS());
        for (String aar : args) {
            // The output goes to a sibling file ending in .jetified and is then moved over the
            // input, so each AAR is rewritten in place; REPLACE_EXISTING is needed because the
            // input still exists at that point.
            File in = new File(aar), out = new File(aar + ".jetified");
            processor.transform2(Set.of(new FileMapping(in, out)), true, false);
            Files.move(out.toPath(), in.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
