/*
 * Performs file operations on the user's server storage: folder listings with a cache, uploads,
 * share links, folder creation, copy or move, and delete. Each operation sends XML requests
 * through Core and continues in static callbacks named by string, with progress kept in shared
 * static fields such as currentFolder, leftRequests, isOk and the removal lists, so starting a
 * second copy or delete before the first finishes overwrites that state. Listings are collected
 * per request in folderLists and moved into fileTreesCache on success. Mutations clear the
 * affected cache entries and re-query those folders, and listeners are notified through Core
 * broadcasts. Folder deletion first gathers the whole tree, then removes its entries one request
 * at a time.
 */
package com.dalnono.prontoapp.android.svc;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dalnono.prontoapp.android.util.DebugLog;
import com.dalnono.prontoapp.android.util.HTTPUtils;
import com.dalnono.prontoapp.android.util.MD5;
import com.dalnono.prontoapp.android.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

/**
 * This class provides means to perform file operations
 */
public class Files {

    /**
     * One entry of a folder listing; onFileListData always leaves timeModified at 0.
     */
    public static class FileInfo implements Serializable {
        private String fileName;
        private boolean directory;
        private long size;
        private long timeModified;

        public String getFileName() { return fileName; }
        public void setFileName(String x) { fileName = x; }

        public void setDirectory(boolean x) { directory = x; }
        public boolean isDirectory() { return directory; }

        public long getSize() { return size; }
        public void setSize(long x) { size = x; }

        public long getTimeModified() { return timeModified; }
        public void setTimeModified(long x) { timeModified = x; }
    }

    /**
     * The folder refreshed and broadcast when the current operation ends; null after
     * deleteSelectedFiles, meaning it is derived from the last removed file.
     */
    private static String currentFolder;

    // to store found subfolders and files for deleting with ::processAllRemoteFolderFiles()
    private static List<String> foldersToRemove;
    /**
     * Read from the front by removeNext; startDelete appends the collected folders after the
     * files.
     */
    private static List<String> filesToRemove;

    // number of folder requests
    private static int folderRequests;

    /**
     * In deletes it counts items not yet sent; in copies it counts responses not yet received.
     */
    private static int leftRequests;    // keeps track of pending operations

    /**
     * Set true at the start of each operation, cleared by any error, and broadcast as 1 or 0.
     */
    private static boolean isOk;        // keeps the operation result

    // Tells on ::processAllRemoteFolderFiles() if it should call delete down the directory's tree
    private static boolean hasFileListRequests;

    // contains names of all folders from which files have been copied/moved;
    // will be refreshed at the end of operations
    private static List<String> sourceFolderNames;

    /**
     * Keyed by folder path, with the root stored under "".
     */
    private static Map<String,List<FileInfo>> fileTreesCache = new ConcurrentHashMap<>();

    /**
     * Filled by callers and emptied by deleteSelectedFiles or when a copy or move completes.
     */
    public static List<String> selectedFiles = new ArrayList<>();  // file list of selected files (copy/move/delete)

    // the listing each pending fileList request gathers
    private static Map<Element,List<FileInfo>> folderLists = new ConcurrentHashMap<>();

    /**
     * Paths under private/ get a random access password through fileAttrWrite and are rewritten to
     * a protected/.../pwd/ link; for example "private/docs/a b.txt" becomes
     * "protected/docs/pwd/<password>/a%20b.txt". A bare "private" is first turned into "private/".
     */
    public static String shareFile(String filePath) {
        if (filePath.equalsIgnoreCase("private")) {
            filePath = "private/";
        }
        if (filePath.regionMatches(true, 0, "private/", 0, 8)) {
            // Masking with Long.MAX_VALUE clears the sign bit, so the password is a string of
            // digits with no minus sign.
            String thePassword = ""+(new SecureRandom().nextLong() & Long.MAX_VALUE);
            Element xmlRequest = Core.createXIMSSXML("fileAttrWrite");
            xmlRequest.setAttribute("fileName", filePath);
            XMLUtils.setTextContent(
                    Core.createXIMSSXML("key", null,
                            Core.createXIMSSXML("accessPwd", null, xmlRequest))
                    , thePassword
                );
            // The request is sent without waiting for a reply, and the link is built immediately.
            Core.sendXIMSSRequest(xmlRequest);
            int lastSlash = filePath.lastIndexOf("/");
            filePath = "protected"
                        +filePath.substring(7,lastSlash)
                        +"/pwd/"+thePassword+"/"
                        +Uri.encode(filePath.substring(lastSlash+1));

        }
        // All other paths are returned unchanged under the user's home URL.
        return "http://"+Core.getServerName()+"/~"+Core.getShortEMail()+"/"+filePath;
    }

    private static String uploadFolder = "private/uploads/";

    public static String uploadFile(File theLocalFile) {
        return uploadFile(theLocalFile, uploadFolder);
    }

    public static String uploadFile(final File theLocalFile, final String serverPath) {
        // The ID is made before the background task starts, so it can be returned at once; the
        // outcome arrives later through broadcastFileUploaded.
        final String uploadID = MD5.md5(UUID.randomUUID().toString());
        class MyTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void...o) {
                Files.uploadFileSynchronously(theLocalFile, uploadID, serverPath);
                return null;
            }
        }
        new MyTask().execute();
        return uploadID;
    }

    public static String uploadFileSynchronously(File theLocalFile, String uploadID) {
        return uploadFileSynchronously(theLocalFile, uploadID, uploadFolder);
    }

    /**
     * Upload happens in two steps: the bytes are posted over HTTP to the session's
     * UPLOAD/<uploadID> URL, then a fileStore request tells the server to save them as serverPath
     * plus the local name. Returns null on failure.
     */
    public static String uploadFileSynchronously(File theLocalFile, String uploadID, String serverPath) {
        Element xmlRequest = Core.createXIMSSXML("fileStore");
        xmlRequest.setAttribute("fileName", serverPath + theLocalFile.getName());
        xmlRequest.setAttribute("uploadID", uploadID);
        String errorCode = null;

        try {
            String targetURL = Core.getWSession().getSessionURL() + "UPLOAD/" + uploadID;
            FileInputStream fileStream = new FileInputStream(theLocalFile);
            try {
                HTTPUtils.upload(targetURL, fileStream, "application/octet-stream", 300);
                // Sent only if the HTTP upload did not throw.
                Core.sendXIMSSRequest(xmlRequest, Files.class, null, "onFileStoreCompleted", true);
            } catch (Exception err) {
                DebugLog.err("failed to upload a local file", err);
                errorCode = err.getMessage();
            }
            fileStream.close();
        } catch (Exception errStream) {
            DebugLog.err("failed to open-close file stream", errStream);
            errorCode = errStream.getMessage();
        }
        // Failures go through the same completion handler, so listeners still get a broadcast,
        // with a null file name.
        if (errorCode != null) {
            onFileStoreCompleted(errorCode, xmlRequest);
            uploadID = null;
        }
        return uploadID;
    }

    public static void onFileStoreCompleted(String errorCode, Element xmlRequest) {
        Core.onXIMSSCompleted(errorCode, xmlRequest);
        // A null name tells listeners the upload failed.
        Core.broadcastFileUploaded((errorCode==null)? xmlRequest.getAttribute("fileName") : null);
    }

    /**
     * A single file is removed with one request; a folder first has its tree collected by
     * processAllRemoteFolderFiles and then goes through startDelete.
     */
    public static void deleteFile(String filePath, boolean isFolder) {
        leftRequests = 0;
        if (!isFolder) {
            // fileRemove drops leftRequests from 0 to -1, so onDeleteFileCompleted finishes after
            // this one response.
            currentFolder = filePath.substring(0, filePath.lastIndexOf("/"));
            leftRequests = 0;
            isOk = true;
            fileRemove(filePath);
        } else {
            currentFolder = filePath;
            folderRequests = 0;
            foldersToRemove = new ArrayList<>();
            filesToRemove = new ArrayList<>();
            foldersToRemove.add(currentFolder);
            hasFileListRequests = false;
            processAllRemoteFolderFiles(currentFolder);
            // When every subfolder came from the cache, the recursive calls skip startDelete
            // because hasFileListRequests is set and no listing is pending, so the deletion is
            // started here.
            if (folderRequests == 0 && hasFileListRequests) startDelete();
            // Moves to the parent for the final refresh: "private/a/b" becomes "private/a", and a
            // path without "/" becomes "" because Math.max turns -1 into 0.
            currentFolder = currentFolder.substring(0, Math.max(currentFolder.lastIndexOf("/"), 0));
        }
    }

    /**
     * The selection is copied and cleared; with currentFolder null, the folder to refresh is taken
     * from the last removed file.
     */
    public static void deleteSelectedFiles() {
        filesToRemove = new ArrayList<>();
        for (String f:selectedFiles) filesToRemove.add(f);
        selectedFiles.clear();
        currentFolder = null;
        startDelete();
    }

    // folderRequests counts pending folder list requests
    // "foldersToRemove" list of found folders is supposed to be removed after processing
    // "filesToRemove" finally keeps all files and folders to remove in accurate order
    public static void processAllRemoteFolderFiles(String targetName) {
        // Cached folders are walked synchronously; for an uncached folder a fileList request is
        // sent and its data handler continues the recursion.
        if (targetName == null) {
            targetName = "";
        }

        List<Files.FileInfo> files = getCachedRemoteFolder(targetName);
        if (files != null) {
            for (Files.FileInfo fi : files) {
                String childPath = String.format("%s/%s", targetName, fi.fileName);
                if (fi.isDirectory()) {
                    // Inserting at the front puts deeper folders before their parents: after "a"
                    // and then "a/b", the list is [a/b, a], so children are removed first.
                    foldersToRemove.add(0, childPath);
                    hasFileListRequests = true;
                    processAllRemoteFolderFiles(childPath);
                } else {
                    filesToRemove.add(childPath);
                }
            }
        } else {
            // Counts outstanding listings; onFileListCompleted2 decrements it and starts deletion
            // when it reaches zero.
            folderRequests++;

            Element xmlRequest = Core.createXIMSSXML("fileList");
            if (!TextUtils.isEmpty(targetName)) {
                xmlRequest.setAttribute("directory", targetName);
            }
            Core.sendXIMSSRequest(xmlRequest, Files.class,
                    "onFileListData2",
                    "onFileListCompleted2", true);
        }

        // Only the case with no pending listing and no cached subfolder starts deletion here;
        // otherwise a completion handler or deleteFile does it.
        if (folderRequests == 0 && !hasFileListRequests) {
            startDelete();
        }
    }

    public static void onFileListData2(Element xmlData, Element xmlRequest) {
        // The path is built from the request's directory attribute and the entry name.
        String path = String.format("%s/%s", xmlRequest.getAttribute("directory"),
                        xmlData.getAttribute("fileName"));
        if ("directory".equals(xmlData.getAttribute("type"))) {
            foldersToRemove.add(0, path);
            // Any nested listing is sent while the parent's listing is still pending, so
            // folderRequests cannot reach zero before the subtree is known.
            processAllRemoteFolderFiles(path);
        } else {
            filesToRemove.add(path);
        }
    }

    public static void onFileListCompleted2(String errorCode, Element xmlRequest) {
        Core.onXIMSSCompleted(errorCode, xmlRequest);
        // The last outstanding listing starts deletion whether or not it failed.
        folderRequests--;

        if (folderRequests == 0) {
            startDelete();
        }
    }

    /**
     * Folders are appended after all files, so every file is removed before its folder.
     */
    private static void startDelete() {
        if (foldersToRemove != null) {
            for (String f:foldersToRemove) filesToRemove.add(f);
            foldersToRemove = null;
        }
        leftRequests = filesToRemove.size();
        isOk = true;
        removeNext();
    }

    // removes next item from the list of files for deleting
    private static void removeNext() {
        // leftRequests counts down, so the index steps forward: with 3 items, leftRequests 3, 2, 1
        // gives indices 0, 1, 2.
        fileRemove(filesToRemove.get(filesToRemove.size()-leftRequests));
    }

    private static void fileRemove(String filePath) {
        // Decremented on send, not on reply.
        leftRequests--;
        Element xmlRequest = Core.createXIMSSXML("fileRemove");
        xmlRequest.setAttribute("fileName", filePath);
        Core.sendXIMSSRequest(xmlRequest, Files.class, null, "onDeleteFileCompleted", true);
    }

    public static void onDeleteFileCompleted(String errorCode, Element xmlRequest) {
        Core.onXIMSSCompleted(errorCode, xmlRequest);
        // An error is recorded, but the remaining items are still removed.
        if (!TextUtils.isEmpty(errorCode)) {
            isOk = false;
            DebugLog.info(errorCode);
        }
        // Removals are sequential, each sent from the previous one's completion; after the last
        // reply the folder is re-listed and the result broadcast.
        if (leftRequests <= 0) {
            if (currentFolder == null) {
                // selected files were removed: use the parent folder of the last one
                currentFolder = xmlRequest.getAttribute("fileName");
                // Uses the parent folder of the last removed file.
                currentFolder = currentFolder.substring(0, currentFolder.lastIndexOf("/"));
            }
            clearCachedRemoteFolder(currentFolder);
            queryRemoteFolder(currentFolder);
            Core.broadcastFileOperation(currentFolder, isOk? 1 : 0);
            filesToRemove = null;
        } else {
            removeNext();
        }
    }

    public static void folderCreate(String filePath) {
        currentFolder = filePath.substring(0,filePath.lastIndexOf("/"));
        // The parent's cache entry is cleared first, so the re-query after completion fetches a
        // fresh listing.
        clearCachedRemoteFolder(currentFolder);
        Element xmlRequest = Core.createXIMSSXML("fileDirCreate");
        xmlRequest.setAttribute("fileName", filePath);
        Core.sendXIMSSRequest(xmlRequest, Files.class, null, "onFileDirCreateCompleted", true);
    }

    public static void onFileDirCreateCompleted(String errorCode, Element xmlRequest) {
        Core.onXIMSSCompleted(errorCode, xmlRequest);
        queryRemoteFolder(currentFolder);
    }

    /**
     * The copy or move uses a snapshot of the selection; the selection itself is cleared when all
     * replies arrive.
     */
    public static void fileCopy(String destination, boolean doRemoveSrc) {
        String[] files = new String[selectedFiles.size()];
        files = selectedFiles.toArray(files);
        fileCopy(destination, doRemoveSrc, files);
    }

    /**
     * All requests are sent at once, using fileRename when moving; for example "private/a/x.txt"
     * into "private/b" gets newName "private/b/x.txt", and "private/a" is recorded as a source
     * folder. The cache entries of the destination and of each distinct source folder are cleared.
     */
    public static void fileCopy(String destination, boolean doRemoveSrc, String[] files) {
        clearCachedRemoteFolder(destination);
        currentFolder = destination;
        leftRequests = files.length;
        isOk = true;
        sourceFolderNames = new ArrayList<>();
        for (String f:files) {
            Element xmlRequest = Core.createXIMSSXML(doRemoveSrc? "fileRename" : "fileCopy");
            // source file
            xmlRequest.setAttribute("fileName", f);
            String destinationFile = String.format("%s/%s", destination, f.substring(f.lastIndexOf("/")+1));
            // destination file
            xmlRequest.setAttribute("newName", destinationFile);
            Core.sendXIMSSRequest(xmlRequest, Files.class, null, "onFileCopyCompleted", true);
            String path = f.substring(0,f.lastIndexOf("/"));
            if (!sourceFolderNames.contains(path)) {
                sourceFolderNames.add(path);
                clearCachedRemoteFolder(path);
            }
        }
    }

    public static void onFileCopyCompleted(String errorCode, Element xmlRequest) {
        // Every reply decrements the count, so it reaches zero on the last one.
        leftRequests--;
        if (!TextUtils.isEmpty(errorCode)) {
            isOk = false;
            DebugLog.info(errorCode);
        }
        if (leftRequests <= 0) {
            selectedFiles.clear();
            for(String f:sourceFolderNames) {
                queryRemoteFolder(f);
                // Each source folder is re-listed and broadcast with the result; the destination
                // is only re-listed.
                Core.broadcastFileOperation(f, isOk? 1 : 0);
            }
            sourceFolderNames = null;
            queryRemoteFolder(currentFolder);
        }
    }

    public static List<FileInfo> getCachedRemoteFolder(String folder) {
        return fileTreesCache.get(folder);
    }

    public static void clearCachedRemoteFolder(String folder) {
        fileTreesCache.remove(folder);
    }

    public static void clearCache() {
        fileTreesCache.clear();
    }

    public static boolean checkCachedRemoteFolder(String folder) {
        return fileTreesCache.containsKey(folder);
    }

    /**
     * A cache hit broadcasts at once with no request; a miss sends a fileList whose results gather
     * in folderLists under the request element.
     */
    public static void queryRemoteFolder(String targetName) {
        if (targetName == null) {
            targetName = "";
        }

        if (getCachedRemoteFolder(targetName) != null) {
            Core.broadcastFileListUpdated(targetName);
        } else {
            Element xmlRequest = Core.createXIMSSXML("fileList");
            if (!TextUtils.isEmpty(targetName)) {
                xmlRequest.setAttribute("directory", targetName);
            }
            // The list is registered before sending so onFileListData can find it by request.
            folderLists.put(xmlRequest, new ArrayList<FileInfo>());
            Core.sendXIMSSRequest(xmlRequest, Files.class,
                    "onFileListData",
                    "onFileListCompleted", true);
        }
    }

    public static void onFileListData(Element xmlData, Element xmlRequest) {
        FileInfo info = new FileInfo();
        info.setFileName(xmlData.getAttribute("fileName"));
        info.setDirectory("directory".equals(xmlData.getAttribute("type")));
        // Entries without a size attribute get size 0.
        info.setSize(xmlData.hasAttribute("size") ? Long.parseLong(xmlData.getAttribute("size")) : 0L);
        info.setTimeModified(0);
        folderLists.get(xmlRequest).add(info);
    }

    public static void onFileListCompleted(String errorCode, Element xmlRequest) {
        Core.onXIMSSCompleted(errorCode, xmlRequest);
        // The pending list is removed whatever the outcome, and only successful listings are
        // cached.
        List<FileInfo> folderList = folderLists.remove(xmlRequest);
        if (errorCode == null) {
            // For a root listing getAttribute returns "", matching the "" key that
            // queryRemoteFolder uses for the root.
            fileTreesCache.put(xmlRequest.getAttribute("directory"), folderList);
        }
        // The broadcast is also sent on error.
        Core.broadcastFileListUpdated(xmlRequest.getAttribute("directory"));
    }

}
