/*
 * Serves fetch, update, remove and add requests on the server's filesystem, plus file downloads,
 * once the config flag or the request's all-datasource permission allows it. execute checks that
 * rule and then branches on the operation type. Each file path it touches is first passed through
 * inWebRoot, which rejects paths that resolve outside the configured web root. Fetch builds a list
 * of path strings and hands it to responseForFileList, which turns each path into a record map
 * with parentID, name, path, size, lastModified, isFolder and mimeType, and optionally the file
 * contents. getFileValues builds the same record from a plain File when paths are not web-root
 * relative.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.util.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesystemDataSource extends BasicDataSource {

    private static Logger log = new Logger(FilesystemDataSource.class.getName());
    
    /**
     * Throws unless FilesystemDataSource.enabled is true in config (default false) or the
     * request's rpc allows all datasources; execute and executeDownload both call it before
     * touching any file.
     */
    private void checkIfEnabled(DSRequest req) throws Exception {
        boolean enabledDS = config.getBoolean("FilesystemDataSource.enabled", false);

        // allow binding to AllDS's as well
        if (!enabledDS && !req.rpc.enableAllDS) {
            throw new Exception("Attempt to instantiate FilesystemDataSource denied. "
                                                        + "Set FilesystemDataSource.enabled in config to turn it on");
        }
    }


    public DSResponse execute(DSRequest req) throws Exception {
                
        checkIfEnabled(req);

        String operationType = req.getOperationType();
        Map criteria = req.getCriteria();
        Map values = req.getValues();

        String webRoot = config.getPath("webRoot");

        // For a fetch, a path criterion selects a single file; otherwise absolutePath, or parentID
        // when absolutePath is absent, names a directory to list.
        if (isFetch(operationType)) {

            String path = (String) criteria.get("path");
            String directory = (String) criteria.get("absolutePath");

            if (directory == null) {
                directory = (String) criteria.get("parentID");
            }

            // Contents are read only for the operationId loadFile, and listSubTree asks for a
            // recursive listing instead of a single level.
            boolean listSubTree = DataTools.getBoolean(criteria, "listSubTree"),

                    returnContent = "loadFile".equals(req.getOperationId());

            log.debug("returnContent is: " + returnContent);
            
            // if "webrootOnly" is not specified, default to true
            boolean webrootOnly = true;
            // webrootOnly defaults to true, and container IO mode forces it back to true even if
            // the criteria set it false; it decides both how path variables expand and whether
            // names are treated as web-root relative.
            if (criteria.containsKey("webrootOnly")) webrootOnly = DataTools.getBoolean(criteria, "webrootOnly");
            // containerIO mode always means we're confined to webroot
            if (ISCFile.inContainerIOMode()) webrootOnly = true;

            String fileFilter = (String) criteria.get("fileFilter");
            if (fileFilter == null) {
                // With no filter, everything matches, and the plain ISCFile.list(directory) call
                // below is used for that default.
                fileFilter = ".*";
            }

            List fileNames = null;
            if (path != null) {
                fileNames = new ArrayList();
                // expand $(varName) paths to absolute paths provided by Config
                path = Config.expandPathVariables(path, webrootOnly, !webrootOnly);
                // In web-root mode the single path is checked as webRoot + "/" + path; otherwise
                // it is checked exactly as given.
                inWebRoot(new File(webrootOnly ? webRoot + "/" + path : path));
                fileNames.add(path);
            } else {
                // expand $(varName) paths to absolute paths provided by Config
                directory = Config.expandPathVariables(directory, webrootOnly, !webrootOnly);
                if (webrootOnly) {
                    log.debug("listing files at: " + directory);

                    if (listSubTree) {
                        // A recursive listing returns early, before the trailing-separator cleanup
                        // and before the path property is set further down.
                        return listSubTree(req, directory, fileFilter);
                    }
                    
                    fileNames = fileFilter.equals(".*") ? ISCFile.list(directory) : ISCFile.list(directory, fileFilter);
                } else {
                    // get absolute contents
                    inWebRoot(new File(directory));
                    fileNames = new ArrayList();
                    // Special case: return Windows drive letters if path is "/" or "\"
                    if ("/".equals(directory) || "\\".equals(directory)) {
                        // Only "/" or "\" triggers root listing. On Unix the single root "/" is
                        // skipped, so fileNames stays empty and the ordinary directory listing
                        // below runs on "/" instead.
                        File[] roots = File.listRoots();
                        for (File root : roots) {
                            String rootPath = root.getPath();
                            // if the path is "/", we're on Unix, and the only root will be "/", which is useless,
                            // so just list files with absolute names
                            if (!"/".equals(rootPath)) fileNames.add(rootPath);
                        }
                        
                    }

                    
                    // Common behavior: return file list
                    if (fileNames.isEmpty()) {
                        File dir = new File(directory);
                        // if the directory exists but canRead is false, we were denied access
                        if (dir.exists() && !dir.canRead()) {
                            throw new SecurityException("Access denied to " + directory);
                        }
                        // make sure the directory we're about to use ends with a separator
                        if (!directory.endsWith("/") && !directory.endsWith("\\")) {
                            // For example, "/srv/web/docs" becomes "/srv/web/docs/", so each
                            // listed name is joined as "/srv/web/docs/a.txt".
                            directory += File.separator;
                        }
                        // list() only returns file names, so prepend the directory to each name;
                        // it returns null for a directory that doesn't exist, reported below
                        String[] names = dir.list();
                        if (names == null) fileNames = null;
                        else for (String fName : names) {
                            fileNames.add(directory + fName);
                        }
                    }
                    
                }

                // A null list, which comes from a directory that cannot be listed, becomes an
                // exception rather than an empty result.
                if (fileNames == null) {
                    throw new Exception("Cannot list filesystem contents at " + directory);
                }
            }

            DSResponse response = responseForFileList(fileNames, webrootOnly, returnContent);
            //if the path is a directory, then remove the last slash
            if (directory != null && directory.length() > 1 && directory.endsWith(File.separator)) {
                directory = directory.substring(0, directory.length() - 1);
                directory = new File(directory).getCanonicalPath();
                if (File.separatorChar != '/') {
                    // on windows, ISCFileDataSource works in terms of "/" for the sake of portability,
                    // so convert presented path to "/" separators
                    directory = directory.replace(File.separatorChar, '/');
                }
            }
            response.setProperty("path",directory);
            return response;
        }


        if (isUpdate(operationType)) {

            String path = (String) criteria.get("path");
            // The path criterion is expanded, canonicalized and confined to the web root before
            // any write or rename.
            File file = inWebRoot(new File(ISCFile.canonicalizePath(Config.expandPathVariables(path))));
            String contents = (String) values.get("contents");

            if (contents != null) {
                //contents were supplied, so write them
                String savePath = (String) values.get("path");

                // Existing content is replaced by deleting the file and then writing the contents
                // from scratch through a new FileWriter.
                if (file.exists()) {
                    file.delete();
                }

                IOUtil.copyCharacterStreams(new StringReader(contents), new FileWriter(file));
            } else {
                //no contents supplied so this is a rename or move
                String newName = (String) values.get("name");

                // The new name is placed in the same directory as the old path: renaming
                // "docs/a.txt" to "b.txt" gives newPath "docs" and the target "docs/b.txt". The
                // path must contain a "/", because lastIndexOf returns -1 otherwise and substring
                // then throws.
                String newPath = path.substring(0, path.lastIndexOf("/"));
                File newFile = inWebRoot(new File(ISCFile.canonicalizePath(Config.expandPathVariables(newPath + "/" + newName))));
                log.debug("file rename: " + file.getCanonicalPath() + " to: " + newFile.getCanonicalPath());
                if (newFile.exists()) {
                    throw new Exception("File named '" + newName + "' already exists.");
                } else {
                    // A missing source file is not an error: nothing is renamed, and the response
                    // is still returned with cache invalidation.
                    if (file.exists() && !file.renameTo(newFile)) {
                        throw new Exception("Could not rename '" + path + "' to '" + newName + "'.");
                    }
                }
            }

            DSResponse dsResponse = new DSResponse(this);
            // No record is returned, so the response only asks the client to invalidate its cache.
            dsResponse.setInvalidateCache(true);
            return dsResponse;

        }


        if (isRemove(operationType)) {
            String path = (String) criteria.get("path");
            File file = inWebRoot(new File(ISCFile.canonicalizePath(Config.expandPathVariables(path))));

            log.debug("file remove: " + file.getCanonicalPath());

            if (file.exists()) {
                // Deletion is recursive, so removing a folder removes everything beneath it; a
                // path that is already gone still echoes the request values as the removed record.
                DataTools.recursiveFileDelete(file);
            }

            DSResponse dsResponse = new DSResponse(this);
            dsResponse.setData(values);
            return dsResponse;
        }

        if (isAdd(operationType)) {
            String path = (String) values.get("path");
            String name = (String) values.get("name");
            // expand $(varName) paths to absolute paths provided by Config
            String expandedPath = ISCFile.canonicalizePath(Config.expandPathVariables(path + "/" + name));
            File file = inWebRoot(new File(expandedPath));

            log.debug("add: " + file.getCanonicalPath());

            if (file.exists()) {
                throw new Exception("File named '" + name + "' already exists.");
            } else {

                Boolean isFolder = (Boolean) values.get("isFolder");

                // Only an explicit true isFolder creates a directory, along with any missing
                // parents; null or false creates an empty file.
                if (isFolder != null && isFolder.booleanValue()) {
                    log.debug("dir add: " + file.getCanonicalPath());
                    file.mkdirs();
                } else {
                    log.debug("file add: " + file.getCanonicalPath());
                    file.createNewFile();
                }
            }

            DSResponse dsResponse = new DSResponse();
            // The created entry's record is built by getFileValues from the expanded on-disk path,
            // not in the web-root relative form that fetch uses.
            dsResponse.setData(getFileValues(file));
            return dsResponse;
        }

        throw new Exception("Invalid operation: " + operationType);
    }


    /** The file, when it lies in the web root (canonical paths compared); else a SecurityException. */
    private static File inWebRoot(File file) throws Exception {
        // Path.startsWith compares whole name elements, so with web root /srv/web a file at
        // /srv/webextra/x is rejected while /srv/web/x passes. The canonical forms resolve ".."
        // and symbolic links before the comparison.
        if (!file.getCanonicalFile().toPath().startsWith(new File(config.getPath("webRoot")).getCanonicalFile().toPath())) {
            throw new SecurityException("Access denied to " + file.getPath());
        }
        return file;
    }

    public DSResponse listSubTree(DSRequest req, String directory, String fileFilter) throws Exception {
        // ISCFile.ffind collects matches recursively, and the result is described as web-root
        // relative and without contents.
        List files = ISCFile.ffind(directory, true, fileFilter);
        return responseForFileList(files, true);
    }

    public static Map getFileValues(File file) throws Exception {
        Map fileInfo = new HashMap();

        // Backslashes become "/" and parentID always ends with "/", so Windows and Unix paths
        // produce the same shape; a file with no parent gets no parentID.
        String parent = file.getParent();
        if (parent != null) {
            parent = parent.replace('\\', '/');
            fileInfo.put("parentID", (parent.endsWith("/") ? parent : (parent + "/")));
        }
        // A root such as "/" or "C:\" has an empty name, so its whole path is used as the name
        // instead.
        if (file.getName().length() == 0) {
            // XXX: Windows drive letter or UNIX root
            fileInfo.put("name", file.getPath());
        } else {
            fileInfo.put("name", file.getName());
        }

        String path = file.getPath().replace('\\', '/');
        fileInfo.put("path", path);

        fileInfo.put("size", new Long(file.length()));
        fileInfo.put("lastModified", new Long(file.lastModified()));
        fileInfo.put("isFolder", new Boolean(file.isDirectory()));

        return fileInfo;
    }

    public static DSResponse responseForFileList(List fileNames, boolean webrootRelative) throws Exception {
        return responseForFileList(fileNames, webrootRelative, false);
    }

    public static DSResponse responseForFileList(List fileNames, boolean webrootRelative, boolean returnContent) 
                                                                                             throws Exception {
        String webRoot = config.getPath("webRoot");
        List output = new ArrayList();

        for (int i = 0; i < fileNames.size(); i++) {
            String path = (String) fileNames.get(i);
            Map fileInfo = new HashMap();

            if (webrootRelative) {
                log.warn("using path: " + path);
                ISCFile file = new ISCFile(path);
                // Size and timestamp come from webRoot + path, while isFolder is asked of ISCFile
                // using the relative path itself.
                ISCFile absFile = new ISCFile(webRoot + path);

                // canonicalize the parent path
                String parent = file.getParent();
                // A drive prefix is stripped before canonicalizing, so a parent such as "C:/docs"
                // becomes "/docs".
                if (parent.length() > 2 && parent.charAt(1) == ':') {
                    parent = parent.substring(2);
                }
                parent = ISCFile.canonicalizePath(parent);

                fileInfo.put("parentID", (parent.endsWith("/") ? parent : (parent + "/")));
                fileInfo.put("name", file.getName());
                fileInfo.put("path", path);

                fileInfo.put("size", new Long(absFile.length()));
                fileInfo.put("lastModified", new Long(absFile.lastModified()));
                fileInfo.put("isFolder", new Boolean(ISCFile.isDirectory(path)));
            } else {
                fileInfo = getFileValues(new File(path));
            }

            if (returnContent) {
                // Content is read from webRoot + "/" + path in web-root mode, and from the path as
                // given otherwise.
                String filePath = ISCFile.canonicalizePath(webrootRelative ? (webRoot + "/" + path) : path);
                log.debug("responseForFileList is Loading: " + filePath);

                File realFile = new File(filePath);

                // A single missing file ends the whole call with a failure response, discarding
                // the records already built for earlier names.
                if (!realFile.exists()) {
                    DSResponse res = new DSResponse();
                    res.setData("File not found: " + path);
                    res.setFailure();
                    return res;
                }

                StringWriter sw = new StringWriter();
                IOUtil.copyCharacterStreams(new FileReader(realFile), sw);
                fileInfo.put("contents", sw.toString());
            }

            fileInfo.put("mimeType", DataTools.mimeTypeForFileName(path));
            output.add(fileInfo);
        }

        DSResponse res = new DSResponse();
        res.setData(output);
        // All rows are returned at once: startRow is 0, and endRow and totalRows both equal the
        // record count, so 3 files give 0, 3, 3.
        res.setStartRow(0L);
        res.setEndRow(output.size());
        res.setTotalRows(output.size());
        res.setSuccess();
        return res;
    }

    //ISSUE: relative paths are relative to the JVM they're served in, not neccessarily webroot relative
    public DSResponse executeDownload(DSRequest req) throws Exception {

        checkIfEnabled(req);

        String fieldName = req.getDownloadFieldName();
        Map criteria = req.getCriteria();
        String path = (String) criteria.get("absolutePath");

        Map result = new HashMap();
        // The absolutePath criterion is confined to the web root. The response then holds an open
        // stream under the download field name and the file length under the field returned by
        // getFilesizeField.
        File file = inWebRoot(new File(path));
        result.put(getFilesizeField(fieldName), new Long(file.length()));
        result.put(fieldName, new FileInputStream(file));

        DSResponse dsResponse = new DSResponse(this);
        dsResponse.setData(result);
        return dsResponse;
    }

}
