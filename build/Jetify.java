/*
 * Runs the Jetifier processor with its default configuration over the input/output file pairs
 * given on the command line, writing each rewritten input to its paired output path.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Rewrites support-library AARs and jars to androidx: Jetify in1 out1 [in2 out2 ...] (run by android.py). */
public class Jetify {
    public static void main(String[] args) {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Set<FileMapping> files = new HashSet<>();
        // Arguments are read two at a time, so a trailing unpaired argument is ignored; for
        // example, three arguments give one mapping.
        for (int i = 0; i + 1 < args.length; i += 2) {
            files.add(new FileMapping(new File(args[i]), new File(args[i + 1])));
        }
        Processor.Companion.createProcessor3(config, false, false, false, false, false, null)
                .transform2(files, true, false);
    }
}
