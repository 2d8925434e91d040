// Stand-in for the engine library's file system settings: where downloads are kept locally, and
// the remote folder that landscape zips come from (a file: URL or path), set by the host.
package rs.lib.mp.file

object FileSystemConfig {
    var localDirPath: String = System.getProperty("java.io.tmpdir") + "/landscape-cache"
    var remoteDirPath: String? = null
}
