package com.cyvitia.adaptavist.reporter

import com.cyvitia.adaptavist.reporter.util.ReportParams
import com.cyvitia.adaptavist.reporter.util.cleanReportsDirectory
import org.apache.maven.plugins.annotations.Mojo

/**
 * Mojo for clean all of the source report file.
 */
@Mojo(name = "cleanSourceReports")
class AdaptavistClean : Properties() {

    /**
     * Deletes the source report files under the configured reports directory; nothing is sent to
     * the server.
     */
    override fun doOperation(params: ReportParams) {
        cleanReportsDirectory(params.reportsDirectory)
    }

}
