package au.com.tellara.mxh.build.cli;

import java.nio.file.Path;
import java.util.List;

/** An input package's manifest.yaml: where each of its surfaces lies. */
record AssessManifest(Path configuration, List<Path> code, Path presentation, Path launchPoints, Path dictionary,
                      List<Path> javaJars, Path security) {

    static AssessManifest read(Path packageDir) {
        throw new UnsupportedOperationException("issue 7: AssessManifest.read");
    }
}
