// Stand-in for the kiosk library's issue install (com.evdarix.lib.mlkc): downloads
// {baseUrl}/issues/{mid}.pdf into the app's files, moves the issue's status along and tells the
// listeners.
package com.evdarix.lib.mlkc.operations.standard

import com.evdarix.lib.mlkc.context.KCContext
import com.evdarix.lib.mlkc.context.RequestContext
import com.evdarix.lib.mlkc.model.KCIssue
import com.evdarix.lib.mlkc.model.KCIssueRelease
import java.io.File
import java.net.URL

class KCInstallIssueReleaseOperation(
    private val kcContext: KCContext,
    private val issue: KCIssue,
    private val requestContext: RequestContext
) {

    interface ContextListener {
        fun contextWillStartInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext)
        fun contextDidFinishInstallingIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext)
        fun contextDidFailToInstallIssueRelease(pOperation: KCInstallIssueReleaseOperation, pIssue: KCIssue?, pRelease: KCIssueRelease?, pRequestContext: RequestContext)
        fun contextDidChangeIssueStatus(pIssue: KCIssue) {}
    }

    private fun setStatus(status: KCIssue.Status, progress: Int = 0) {
        issue.rawStatus = status.toInt()
        issue.downloadProgress = progress
        kcContext.tell(ContextListener::class.java) { it.contextDidChangeIssueStatus(issue) }
    }

    fun start() {
        val release = KCIssueRelease(issue.mid, "${kcContext.baseUrl}/issues/${issue.mid}.pdf",
            File(kcContext.context.filesDir, "issues/${issue.mid}.pdf").path)
        val previous = KCIssue.Status.values()[issue.rawStatus]
        kcContext.tell(ContextListener::class.java) { it.contextWillStartInstallingIssueRelease(this, issue, release, requestContext) }
        setStatus(KCIssue.Status.DOWNLOADING)
        kcContext.executor.execute {
            try {
                val connection = URL(release.url).openConnection()
                val length = connection.contentLengthLong
                val file = File(release.path + ".part")
                file.parentFile?.mkdirs()
                connection.getInputStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            done += read
                            // Tells the listeners only when the percentage moves, not on every buffer.
                            val progress = if (length > 0) (done * 100 / length).toInt() else 0
                            if (progress != issue.downloadProgress) setStatus(KCIssue.Status.DOWNLOADING, progress)
                        }
                    }
                }
                setStatus(KCIssue.Status.DOWNLOADED, 100)
                setStatus(KCIssue.Status.INSTALLING)
                check(file.renameTo(File(release.path)))
                issue.contentPath = release.path
                setStatus(KCIssue.Status.INSTALLED)
                kcContext.tell(ContextListener::class.java) { it.contextDidFinishInstallingIssueRelease(this, issue, release, requestContext) }
            } catch (e: Exception) {
                setStatus(previous)
                kcContext.tell(ContextListener::class.java) { it.contextDidFailToInstallIssueRelease(this, issue, release, requestContext) }
            }
        }
    }
}
