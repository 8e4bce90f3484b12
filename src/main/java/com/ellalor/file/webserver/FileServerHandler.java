/*
 * Runs an embedded HTTP server that serves a browser file manager from the app's assets and
 * answers its JSON requests sent to a handler URI. serve parses each request, turns a POST body
 * into PostData with Gson, and picks a handler by action: listing, rename, move, copy, remove,
 * folder creation, upload, single download or zip download. Client paths are virtual. With an SD
 * card they start with /SDCard or /Internal, and toAbsolutePath maps them to real storage roots
 * that requireInside checks. Handlers that touch SD card paths first call canAccess. Every JSON
 * result has the shape {"result":{"success","error"}}.
 */
package com.ellalor.file.webserver;

import android.content.Context;
import android.os.Environment;

import com.ellalor.file.activities.main.storage.FileListLoader;
import com.ellalor.file.controller.fileops.FileOperations;
import com.ellalor.file.models.actionfile.FileInfo;
import com.ellalor.file.observer.ObserverService;
import com.ellalor.file.util.FileUtils;
import com.ellalor.file.util.FileUtils2;
import com.ellalor.file.util.OperationResult;
import com.ellalor.file.v2.R;
import com.ellalor.file.webserver.model.ItemData;
import com.ellalor.file.webserver.model.ItemDetail;
import com.ellalor.file.webserver.model.PostData;
import com.google.gson.Gson;
import com.common.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONException;
import org.json.JSONObject;

public class FileServerHandler extends NanoHTTPD {
    private Context context;
    private FileListLoader fileListProvider;
    /**
     * Listing returned for the virtual path "/", built once in the constructor. With an SD card it
     * holds two synthetic storage entries. Without one it comes from listItemData("/"), which
     * resolves the path through toAbsolutePath before it could reach this still-null field.
     */
    private ItemData rootItemData;


    private String sdCardLabel = "SDCard";
    private String internalLabel = "Internal";

    /**
     * Virtual root prefixes the web client uses; toAbsolutePath swaps them for sdCardPath or
     * internalPath.
     */
    private String sdCardPrefix = "/" + sdCardLabel;
    private String internalPrefix = "/" + internalLabel;
    /**
     * Null when FileUtils2 finds no external card. That null selects single-storage behaviour in
     * the constructor, uploadFiles and isSdCardPath.
     */
    private String sdCardPath;
    private String internalPath;

    private FileOperations fileController;

    public FileServerHandler(Context context, int port) {
        super(port);
        this.context = context;
        fileController = new FileOperations();

        fileListProvider = new FileListLoader(this.context);

        sdCardPath = FileUtils2.getExternalSdCardPath(this.context);

        internalPath = Environment.getExternalStorageDirectory().getAbsolutePath();


        // With no card the client sees internal storage directly as its root; with a card the root
        // becomes a fixed two-entry listing of the storages.
        if (sdCardPath == null) {
            this.rootItemData = listItemData("/");
        } else {
            List<ItemDetail> rootItemDetails = new ArrayList<ItemDetail>();

            ItemDetail sdCardDetail = new ItemDetail();
            sdCardDetail.setName(sdCardLabel);
            sdCardDetail.setDate(FileUtils2.formatFileDate(sdCardPath, "yyyy-MM-dd HH:mm:ss"));
            sdCardDetail.setType("dir");
            sdCardDetail.setRights("drwxr-xr-x");
            sdCardDetail.setSize("0");


            ItemDetail internalDetail = new ItemDetail();
            internalDetail.setName(internalLabel);
            internalDetail.setDate(FileUtils2.formatFileDate(internalPath, "yyyy-MM-dd HH:mm:ss"));
            internalDetail.setType("dir");
            internalDetail.setRights("drwxr-xr-x");
            internalDetail.setSize("0");

            // Internal is added before SDCard, so it is listed first. Both entries carry size "0"
            // and fixed rights because they are folders, not real listings.
            rootItemDetails.add(internalDetail);
            rootItemDetails.add(sdCardDetail);

            this.rootItemData = new ItemData();
            rootItemData.setResult(rootItemDetails);
        }

    }


    @Override
    public Response serve(IHTTPSession session) {
        // getParms keeps one value per name, while getParameters keeps every value; the latter is
        // needed for the items[] array and the upload fields.
        Map<String, String> params = session.getParms();
        Map<String, List<String>> parameters = session.getParameters();
        Method method = session.getMethod();
        String uri = session.getUri();
        String action = params.get("action");

        Map<String, String> files = null;

        PostData postData = null;

        if (method == Method.POST) {
            files = new HashMap<String, String>();

            try {
                // parseBody must run before any body field is read. For multipart bodies NanoHTTPD
                // stores each upload in a temp file and maps field name to temp path in files.
                // Other POST bodies are stored under the "postData" key.
                session.parseBody(files);
            } catch (IOException | ResponseException e) {
                e.printStackTrace();
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Invalid request body");
            }


            String postPostDataJson = files.get("postData");

            Gson gson = new Gson();
            // For a multipart upload there is no "postData" entry, so Gson yields null and action
            // stays whatever the query string gave.
            postData = gson.fromJson(postPostDataJson, PostData.class);

            if (action == null && postData != null) {
                action = postData.getAction();
            }
        }


        // Only this URI carries file-manager actions; every other URI is treated as a static asset
        // request.
        if (uri.contains("/bridges/php/handler.php")) {
            Logger.log("Method : " + method + ", uri : " + uri + ", action :"
                    + action + "\nparams:" + params + "\nparameters:" + parameters +
                    "\npost data:" + files);

            // Download file
            if ("download".equals(action)) {
                String itemPath = params.get("path");
                return downloadFile(itemPath);
            }

            // Download multiple file
            else if ("downloadMultiple".equals(action)) {
                try {
                    String toFilenameZip = params.get("toFilename");
                    List<String> items = parameters.get("items[]");

                    return compressFiles(toFilenameZip, items);

                } catch (IOException e) {
                    Logger.log(e);
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Could not create archive");
                }

            } else {
                // The content type is checked before the action switch, so uploads are recognised
                // by multipart content rather than by their action name.
                String contentType = session.getHeaders().get("content-type");

                if (contentType.contains("multipart/form-data")) {
                    return uploadFiles(files, parameters);
                } else {
                    // valueOf needs the action to match an enum constant name exactly. Constants
                    // with no case here, such as edit or extract, leave the switch and reach the
                    // unknown-action reply at the end.
                    ActionType actionType = ActionType.valueOf(action);

                    switch (actionType) {
                        case list:
                            return listFiles(postData.getPath());

                        case rename:
                            return renameItem(postData);

                        case move:
                            return moveItems(postData);

                        case copy:
                            return copyItems(postData);

                        case remove:
                            return removeItems(postData);

                        case createFolder:
                            return createFolder(postData);

                    }
                }

            }
        } else {
            // The bare root serves the web client's entry page.
            if (uri.equals("/")) {
                uri = "/index.html";
            }

            try {
                // Asset names are relative, so the leading slash of the URI is dropped.
                InputStream is = context.getAssets().open(uri.substring(1));
                // Only the listed extensions produce a typed response. Empty assets and other
                // extensions close the stream and fall through to the unknown-action text.
                if (is.available() != 0) {
                    if (uri.endsWith(".js")) {
                        return newFixedLengthResponse(Response.Status.OK, "application/javascript", is, is.available());
                    } else if (uri.endsWith(".html")) {
                        return newFixedLengthResponse(Response.Status.OK, "text/html", is, is.available());
                    } else if (uri.endsWith(".ico")) {
                        return newFixedLengthResponse(Response.Status.OK, "image/x-icon", is, is.available());
                    } else if (uri.endsWith(".css")) {
                        return newFixedLengthResponse(Response.Status.OK, "text/css", is, is.available());
                    } else if (uri.endsWith(".png")) {
                        return newFixedLengthResponse(Response.Status.OK, "image/png", is, is.available());
                    } else if (uri.endsWith(".woff")) {
                        return newFixedLengthResponse(Response.Status.OK, "font/woff", is, is.available());
                    } else if (uri.endsWith(".woff2")) {
                        return newFixedLengthResponse(Response.Status.OK, "font/woff2", is, is.available());
                    }
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fallback for every unmatched request: a plain 200 text body naming the action, which may
        // be null.
        return newFixedLengthResponse("Action : " + action + " unknown!");

    }


    /**
     * Serialises the ItemData listing with Gson; the client expects its result list of name,
     * rights, date, size and type.
     */
    private Response listFiles(String path) {
        ItemData itemData = listItemData(path);

        Gson gson = new Gson();

        String str = gson.toJson(itemData);
        return newFixedLengthResponse(str);
    }


    /**
     * Constant names double as the wire values of the action field, so renaming one changes the
     * protocol.
     */
    private static enum ActionType {
        list, rename, move, copy, remove, edit,
        getContent, createFolder, changePermissions,
        compress, extract, upload;
    }


    /**
     * In files, each key is a form field name and each value is the temp path that parseBody
     * wrote. The same field name in parameters holds the client's original filename. Each temp
     * file is moved into the destination under its temp name, then renamed to a free form of the
     * client's name.
     */
    private Response uploadFiles(Map<String, String> files, Map<String, List<String>> parameters) {
        String destination;
        try {
            // The destination arrives URL-encoded. Example: "%2FInternal%2FDocs" decodes to
            // "/Internal/Docs", which becomes internalPath + "/Docs".
            destination = URLDecoder.decode(parameters.get("destination").get(0), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            destination = "";
        }

        String destinationPath = toAbsolutePath(destination);

        Response defaultResponse;

        // the virtual root only lists the storages when an SD card is present
        if ("/".equals(destinationPath) && sdCardPath != null) {
            defaultResponse = errorResult("Can not upload file here!");
        } else {
            // The permission test uses the virtual destination, because isSdCardPath matches the
            // /SDCard prefix and not the real path.
            boolean needSdcardPermission = !canAccess(destination);

            if (!needSdcardPermission) {
                for (String fieldName : files.keySet()) {
                    // getName drops any folders in the client-sent name, so the file lands
                    // directly in destinationPath.
                    String newFileName = new File(parameters.get(fieldName).get(0)).getName();
                    File srcFile = new File(files.get(fieldName));

                    Logger.log("Must copy file : " + files.get(fieldName) + "(" + FileUtils2.formatFileSize(srcFile.getAbsolutePath()) + ") ---> " +
                            destinationPath + "/" + newFileName);
                    // move file
                    fileController.moveFile(context, srcFile, destinationPath);

                    // findAvailableName runs after the move, against the destination folder as it
                    // now stands.
                    String finalAvaiableFilename = FileUtils.findAvailableName(destinationPath, newFileName);


                    // rename file
                    FileOperations.renameFile(context,
                            finalAvaiableFilename, destinationPath + "/" + srcFile.getName());

                    ObserverService.showNewFileNotification(context, destinationPath + "/" + finalAvaiableFilename);
                }

                defaultResponse = successResult();

            } else {
                defaultResponse = needSdCardPermission();
            }
        }


        return defaultResponse;
    }


    /**
     * Only the last segment of newItemPath is used as the new name. Example: item
     * "/Internal/a.txt" with new path "/Internal/b.txt" passes "b.txt" and the absolute old path
     * to renameFile.
     */
    private Response renameItem(PostData postData) {
        String oldFilePath = toAbsolutePath(postData.getItem());
        String newFilePath = toAbsolutePath(postData.getNewItemPath());

        Logger.log("Must rename file : " + oldFilePath + " ---> " + newFilePath);


        Response defaultResponse;

        String newFilename = newFilePath.substring(newFilePath.lastIndexOf("/") + 1);
        // Checking the name before access means an invalid name is rejected even on an SD card
        // without permission.
        if (!FileUtils.isValidFileName(newFilename)) {
            defaultResponse = errorResult(context.getString(R.string.message_rename_failed));
        } else {
            // Access is checked only on the original item's virtual path.
            boolean needSdcardPermission = !canAccess(postData.getItem());

            if (!needSdcardPermission) {
                OperationResult result
                        = FileOperations.renameFile(context, newFilePath.substring(newFilePath.lastIndexOf("/") + 1), oldFilePath);

                if (result.isSuccess()) {
                    defaultResponse = successResult();
                } else {
                    defaultResponse = errorResult(context.getString(R.string.message_rename_failed));
                }
            } else {
                defaultResponse = needSdCardPermission();
            }

        }

        return defaultResponse;
    }


    /**
     * Access is checked on the destination and on every source before any move starts. One SD card
     * path without permission means no file is moved.
     */
    private Response moveItems(PostData postData) {
        List<String> items = postData.getItems();
        String dest = toAbsolutePath(postData.getNewPath());

        Response defaultResponse;

        boolean haveAccess = canAccess(postData.getNewPath());

        for (String item : items) {
            if (!canAccess(item)) {
                haveAccess = false;
                break;
            }
        }

        if (haveAccess) {
            for (String item : items) {
                String fileItem = toAbsolutePath(item);
                fileController.moveFile(context, new File(fileItem), dest);
            }

            defaultResponse = successResult();
        } else {
            defaultResponse = needSdCardPermission();
        }

        return defaultResponse;

    }

    /**
     * Checks access like moveItems: destination and every source before any copy. A requested new
     * name applies only to a single copied item.
     */
    private Response copyItems(PostData postData) {
        String dest = toAbsolutePath(postData.getNewPath());

        List<String> items = postData.getItems();

        Response defaultResponse;

        boolean haveAccess = canAccess(postData.getNewPath());

        for (String item : items) {
            if (!canAccess(item)) {
                haveAccess = false;
                break;
            }
        }

        if (haveAccess) {


            String finalAvailableFilename = null;
            // Example: one item "/Internal/a.txt" with singleFilename "x/b.txt" copies a.txt into
            // dest, then renames dest + "/a.txt" to "b.txt". With two or more items singleFilename
            // is ignored and copies keep their names.
            if (items.size() == 1) {
                String singleFileName = postData.getSingleFilename();
                if (singleFileName != null) {
                    singleFileName = new File(singleFileName).getName();
                }
                finalAvailableFilename = singleFileName;
            }

            for (String item : items) {
                String fileItem = toAbsolutePath(item);
                File src = new File(fileItem);

                fileController.copyFile(context, src, dest);

                if (finalAvailableFilename != null) {
                    FileOperations.renameFile(context, finalAvailableFilename, dest + "/" + src.getName());
                }
            }

            defaultResponse = successResult();
        } else {
            defaultResponse = needSdCardPermission();
        }


        return defaultResponse;
    }


    private Response removeItems(PostData postData) {
        List<String> items = postData.getItems();

        // Starts true because removal has no destination to check; only the items can deny access.
        boolean haveAccess = true;
        Response defaultResponse;

        for (String item : items) {
            if (!canAccess(item)) {
                haveAccess = false;
                break;
            }
        }

        if (haveAccess) {
            for (String item : items) {
                String fileItem = toAbsolutePath(item);
                fileController.deleteFile(context, new File(fileItem));
            }

            defaultResponse = successResult();
        } else {
            defaultResponse = needSdCardPermission();
        }

        return defaultResponse;
    }


    /**
     * Splits the absolute target at its last slash. Example: "/Internal/Docs/New" gives parent
     * internalPath + "/Docs" and name "New". The parent must already exist.
     */
    private Response createFolder(PostData postData) {
        Response defaultResponse;

        // The permission test runs on the virtual new path before it is resolved.
        boolean needSdcardPermission = !canAccess(postData.getNewPath());

        if (!needSdcardPermission) {
            String newFolderPath = toAbsolutePath(postData.getNewPath());
            int lastIndex = newFolderPath.lastIndexOf("/");

            String parentFolder = newFolderPath.substring(0, lastIndex);
            String newFolderName = newFolderPath.substring(lastIndex + 1);
            File file = new File(parentFolder);

            if (!file.exists()) {
                defaultResponse = errorResult(context.getString(R.string.message_create_folder_failed));
            } else {
                OperationResult result = FileOperations.createFolder(context, parentFolder, newFolderName);

                if (result.isSuccess()) {
                    defaultResponse = successResult();
                } else {
                    defaultResponse = errorResult(result.getMessage());
                }
            }
        } else {
            defaultResponse = needSdCardPermission();
        }

        return defaultResponse;
    }


    /**
     * Streams the file as a chunked octet-stream, so its length need not be known in advance.
     * Content-Disposition makes browsers save it under the file's own name.
     */
    private Response downloadFile(String path) {

        String filePath = toAbsolutePath(path);
        File srcFile = new File(filePath);

        FileInputStream fis = null;
        try {
            // A missing or unreadable file gives a 404 instead of an exception.
            fis = new FileInputStream(srcFile);
        } catch (FileNotFoundException e) {
            Logger.warn("File not found!");
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File not found");


        }

        Response response = newChunkedResponse(Response.Status.OK, "application/octet-stream", fis);
        response.addHeader("Content-Disposition", "attachment; filename=\"" + srcFile.getName() + "\"");

        return response;
    }

    /**
     * Builds the whole archive in memory before replying, so the response can carry an exact
     * length; memory use grows with the combined file sizes. Only regular files are added and
     * directories are skipped. Entries use bare file names, so two items with the same name make
     * putNextEntry throw ZipException, which serve reports as an archive error.
     */
    private Response compressFiles(String toFilenameZip, List<String> listFilePath) throws IOException {
        Logger.log("FileZip : " + toFilenameZip +
                ", List File download : " + listFilePath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(baos));

            for (String path : listFilePath) {
                path = toAbsolutePath(path);
                Logger.log(" File : " + path);

                File file = new File(path);
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));

                    int len;
                    byte buf[] = new byte[2048];

                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.closeEntry();
                }
            }

            // Closing writes the zip's trailing directory and flushes the buffer; reading baos
            // before this would give an incomplete archive.
            out.close();

        } catch (FileNotFoundException e) {
            Logger.log(e);
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File not found");
        }

        Response response = newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(baos.toByteArray()), baos.size());
        response.addHeader("Content-Disposition", "attachment; filename=\"" + toFilenameZip + "\"");

        return response;
    }


    /**
     * With a card, "/SDCard/Music" becomes sdCardPath + "/Music" and "/Internal/x" becomes
     * internalPath + "/x". "/" or "" is returned unchanged and stands for the virtual root. Any
     * other path throws IllegalArgumentException. Without a card, every path is appended to
     * internalPath, whatever its prefix.
     */
    private String toAbsolutePath(String path) {
        String fullPath;

        if (!FileUtils2.hasExternalSdCard(context)) {
            fullPath = requireInside(internalPath, internalPath + path);
        } else {
            if (path.startsWith(sdCardPrefix)) {
                fullPath = requireInside(sdCardPath, sdCardPath + (path.substring(sdCardPrefix.length())));
            } else if (path.startsWith(internalPrefix)) {
                fullPath = requireInside(internalPath, internalPath + (path.substring(internalPrefix.length())));
            } else if ("/".equals(path) || path.isEmpty()) {
                fullPath = path;
            } else {
                throw new IllegalArgumentException("Path outside of storage: " + path);
            }
        }

        return fullPath;
    }

    /**
     * getCanonicalPath resolves "." and ".." segments and symlinks before comparing, so
     * "/Internal/../x" is caught. The trailing separator keeps a sibling such as base + "x" from
     * passing as inside base. The uncanonicalised fullPath is what is returned.
     */
    private String requireInside(String base, String fullPath) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String target = new File(fullPath).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (target.equals(basePath) || target.startsWith(prefix)) {
                return fullPath;
            }
        } catch (IOException e) {
            // A canonicalisation failure falls through to the same exception as a path outside the
            // base.
            Logger.log(e);
        }
        throw new IllegalArgumentException("Path outside of storage: " + fullPath);
    }

    /**
     * Returns rootItemData only when toAbsolutePath leaves "/" unchanged, which happens in SD card
     * mode. Any other path is listed through FileListLoader.
     */
    private ItemData listItemData(String path) {
        path = toAbsolutePath(path);
        ItemData data;

        Logger.log("Absolute Path : " + path);

        if (path.equals("/")) {
            data = rootItemData;
        } else {
            data = new ItemData();
            List<ItemDetail> itemDetails = new ArrayList<ItemDetail>();

            List<FileInfo> fileInfos = fileListProvider.listFiles(path);


            for (FileInfo fileInfo : fileInfos) {
                ItemDetail itemDetail = new ItemDetail();
                itemDetail.setName(fileInfo.getName());
                // Rights are fixed for every entry; the real file permissions are not read.
                itemDetail.setRights("drwxr-xr-x");
                itemDetail.setDate(fileInfo.getCreateTime());

                if (fileInfo.isDirectory) {
                    itemDetail.setSize("0");
                    itemDetail.setType("dir");
                } else {
                    // Files show a formatted size string, while folders always report "0".
                    String sizeStr = FileUtils2.formatFileSize(fileInfo.getPath());
                    itemDetail.setSize(sizeStr);
                    itemDetail.setType("file");
                }

                itemDetails.add(itemDetail);
            }

            data.setResult(itemDetails);
        }

        return data;
    }

    /**
     * Paths outside the SD card prefix never need extra permission. For SD card paths the answer
     * comes from FileOperations.
     */
    private boolean canAccess(String path) {
        if (!isSdCardPath(path)) {
            return true;
        } else {
            return hasSdCardAccess();
        }
    }


    /**
     * Matches "/SDCard" itself or anything below it, but not a name that merely starts with it,
     * such as "/SDCardX". It is always false when no card path was found.
     */
    private boolean isSdCardPath(String path) {
        return sdCardPath != null && (path.equals(sdCardPrefix) || path.startsWith(sdCardPrefix + "/"));
    }

    private boolean hasSdCardAccess() {
        return FileOperations.hasSdCardPermission(context);
    }


    /**
     * Produces {"result":{"success":false,"error":msg}}. A JSONException is only logged, leaving a
     * partly filled object.
     */
    private JSONObject buildErrorResult(String errorMsg) {
        JSONObject successObj = new JSONObject();
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("success", false);
            resultObj.put("error", errorMsg);
            successObj.put("result", resultObj);
        } catch (JSONException e) {
            Logger.log(e);
        }

        return successObj;
    }

    /**
     * Sent with status 200, like every JSON result, so clients must read success instead of the
     * status code.
     */
    private Response needSdCardPermission() {
        JSONObject errorObj = buildErrorResult(context.getString(R.string.message_need_sdcard_access_permission));
        Logger.warn("Need SDCard Permission");

        Response response = newFixedLengthResponse(errorObj.toString());

        return response;
    }

    private Response successResult() {
        JSONObject successObj = buildSuccessJson(null);

        Response response = newFixedLengthResponse(successObj.toString());

        return response;
    }

    private Response errorResult(String msg) {
        JSONObject errorJson = buildErrorResult(msg);
        Response response = newFixedLengthResponse(errorJson.toString());

        return response;
    }

    /**
     * Produces {"result":{"success":true,"error":null}}, using JSONObject.NULL so the error key is
     * kept as an explicit null.
     */
    private JSONObject buildSuccessJson(JSONObject result) {
        JSONObject successObj = new JSONObject();
        JSONObject resultObj = new JSONObject();

        try {
            resultObj.put("success", true);
            resultObj.put("error", JSONObject.NULL);
            successObj.put("result", resultObj);
        } catch (JSONException e) {
            Logger.log(e);
        }

        return successObj;
    }

}
