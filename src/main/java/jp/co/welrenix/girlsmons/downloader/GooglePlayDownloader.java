/*
 * Checks, downloads, unpacks and indexes game data packs in the app's external storage for a
 * native caller, which uses static `_s` methods that take JSON strings or plain values and call
 * one shared instance. `check` compares each key's local `.tsv` manifest version and the listed
 * pack file sizes against expected values. If anything is stale, it builds paired tsv and zip
 * download lists. `download` then walks those pairs: each finished download comes back through
 * `onStateChanged` into `next`, a tsv header supplies the expected size of its zip, and each zip
 * is unpacked into the files directory, with results reported as ordinals to
 * `stateChangedCallback`. `loadPackFiles` parses the headers of the `.gm` packs named in the
 * manifests into the table that `getPackData` serves, so it must run first, as `check` must run
 * before `download`.
 */
package jp.co.welrenix.girlsmons.downloader;

import android.app.Activity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class GooglePlayDownloader implements FileDownloaderCallbacks{
  /**
   * Created on the first `getInstance` call; every static entry point works on this same object
   * and its download state.
   */
  private static GooglePlayDownloader sInstance;

  /**
   * `check_s` hands the native side these ordinals (0 Download, 1 Succeeded, 2 Failed), so the
   * order of the constants is part of that contract.
   */
  private enum CheckResultCode {
    Download,
    Succeeded,
    Failed
  }

  /**
   * Tells `next` which half of the current tsv/zip pair has just finished downloading.
   */
  private enum DownloadState {
    DownloadTsv,
    DownloadZip,
  }

  public static GooglePlayDownloader getInstance() {
    if (sInstance == null) {
      sInstance = new GooglePlayDownloader();
    }

    return sInstance;
  }

  //チェック
  public static int check_s(String param) {
    // Expects `baseUrl` plus three arrays indexed in parallel by key position; a missing field or
    // a wrong type is caught below and reported as ordinal 2 (Failed).
    try {
      JSONObject jsonObject = new JSONObject(param);
      JSONArray fileKeyList = jsonObject.getJSONArray("fileKeyList");
      String[] fileKeyDataList = new String[fileKeyList.length()];
      for (int i = 0; i < fileKeyList.length(); ++i) {
        fileKeyDataList[i] = fileKeyList.getString(i);
      }

      JSONArray fileVersionList = jsonObject.getJSONArray("fileVersionList");
      int[] fileVersionDataList = new int[fileVersionList.length()];
      for (int i = 0; i < fileVersionList.length(); ++i) {
        fileVersionDataList[i] = fileVersionList.getInt(i);
      }

      JSONArray tsvFileSizeList = jsonObject.getJSONArray("tsvFileSizeList");
      int[] tsvFileSizeDataList = new int[tsvFileSizeList.length()];
      for (int i = 0; i < tsvFileSizeList.length(); ++i) {
        tsvFileSizeDataList[i] = tsvFileSizeList.getInt(i);
      }

      return getInstance().check(jsonObject.getString("baseUrl"), fileKeyDataList, fileVersionDataList, tsvFileSizeDataList).ordinal();
    } catch (Exception e) {
    }

    return CheckResultCode.Failed.ordinal();
  }

  //ダウンロードの事前チェック
  private void addToDownloadIndexList(ArrayList<Integer> downloadIndexList, int index){
    // Keeps indices unique, so a key flagged by both its version and its pack sizes is fetched
    // once; insertion order sets the download order.
    if(!downloadIndexList.contains(index))downloadIndexList.add(index);
  }
  
  /**
   * A key is current only if `<filesDir>/<key>.tsv` exists and its first tab field equals the
   * expected version; each later line `name\tsize` is then recorded for the size check that
   * follows.
   */
  public CheckResultCode check(String baseUrl, String[] fileKeyList, int[] fileVersionList, int[] tsvFileSizeList) {
    try {
      Hashtable<String, int[]> fileParamList = new Hashtable<String, int[]>();
      ArrayList<Integer> downloadIndexList = new ArrayList<Integer>();
      for (int i = 0; i < fileKeyList.length; ++i) {
        String fileKey = fileKeyList[i];

        String tsvFileName = Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + fileKey + ".tsv";
        File file = new File(tsvFileName);
        if (file.exists()) {
          // An empty file (`readLine` gives null, so `split` throws), a non-numeric field or a
          // missing column all land in the catch and queue the key instead of failing the whole
          // check.
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tsvFileName)))) {
            String version = reader.readLine();
            String[] header = version.split("\t");

            if (Integer.parseInt(header[0]) == fileVersionList[i]) {
              String line = null;
              while((line = reader.readLine()) != null) {
                String[] param = line.split("\t");

                // Keyed by pack file name, so if two manifests list the same name, the later key's
                // index and size win.
                fileParamList.put(param[0], new int[]{i, Integer.parseInt(param[1])});
              }
            } else {
              addToDownloadIndexList(downloadIndexList, i);
            }
          } catch (NumberFormatException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            addToDownloadIndexList(downloadIndexList, i);
          }
        } else {
          addToDownloadIndexList(downloadIndexList, i);
        }
      }

      for (Map.Entry<String, int[]> data: fileParamList.entrySet()) {
        String packFileName = Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + data.getKey();
        File packFile = new File(packFileName);
        // Example: the manifest lists `a.gm\t2048` but the local file is 2000 bytes, so the key
        // that listed it is queued again.
        if (!packFile.exists() || packFile.length() != data.getValue()[1]) {
          addToDownloadIndexList(downloadIndexList, data.getValue()[0]);
        }
      }

      // Download state is reset only when something must be fetched; otherwise the fields keep
      // their old values and `Succeeded` is returned.
      if (downloadIndexList.size() > 0) {
        mDownloadedFileCount = 0;
        mProgress = 0.0f;
        mDownloadState = DownloadState.DownloadTsv;

        // Slots 2k and 2k+1 hold the tsv and zip for the k-th queued key; key `m` at version 3
        // gives `<baseUrl>/m_3.tsv` and `<baseUrl>/m_3.zip`.
        mUrlList = new String[downloadIndexList.size() * 2];
        mLocalFileNameList = new String[downloadIndexList.size() * 2];
        mFileSizeList = new int[downloadIndexList.size() * 2];
        for (int i = 0; i < downloadIndexList.size(); ++i) {
          int index = downloadIndexList.get(i);
          mUrlList[i * 2] = baseUrl + "/" + fileKeyList[index] + "_" + fileVersionList[index] + ".tsv";
          mLocalFileNameList[i * 2] = Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + fileKeyList[index] + ".tsv";
          mFileSizeList[i * 2] = tsvFileSizeList[index];
          mUrlList[i * 2 + 1] = baseUrl + "/" + fileKeyList[index] + "_" + fileVersionList[index] + ".zip";
          // Zips go to the external cache directory, since only their unpacked contents are kept
          // in the files directory.
          mLocalFileNameList[i * 2 + 1] = Cocos2dxActivity.getContext().getExternalCacheDir().getAbsolutePath() + File.separator + fileKeyList[index] + ".zip";
          // The zip's size is unknown here; `next` fills it in from the header of the tsv that was
          // just downloaded.
          mFileSizeList[i * 2 + 1] = 0;
        }

        return CheckResultCode.Download;
      }
    } catch (Exception e) {
      return CheckResultCode.Failed;
    }

    return CheckResultCode.Succeeded;
  }

  //終了コード
  private enum ResultCode {
    Succeeded,
    Failed,
    DownloadFailed,
    UnpackFailed,
    SDCardUnavailable
  }

  //次のデータ
  private void next(boolean isFirst, int fileSize) {
    // With `isFirst` it only starts the download at the current index; otherwise it first checks
    // and handles the file that just finished at that index.
    try {
      if (!isFirst) {
        // The length on disk must match exactly: `tsvFileSizeList` for a tsv, the header's second
        // field for a zip.
        if (fileSize != mFileSizeList[mDownloadedFileCount]) {
          stateChangedCallback(ResultCode.DownloadFailed.ordinal());
          return;
        } else {
          if (mDownloadState == DownloadState.DownloadTsv) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(mLocalFileNameList[mDownloadedFileCount])));
            String version = reader.readLine();
            reader.close();
            String[] header = version.split("\t");

            // Example: header `3\t52000` sets the paired zip's expected size to 52000 bytes.
            mFileSizeList[mDownloadedFileCount + 1] = Integer.parseInt(header[1]);
            mDownloadState = DownloadState.DownloadZip;
          } else if (mDownloadState == DownloadState.DownloadZip) {
            if (!unPackAssets(mLocalFileNameList[mDownloadedFileCount])) {
              stateChangedCallback(ResultCode.UnpackFailed.ordinal());
              return;
            } else {
              mDownloadState = DownloadState.DownloadTsv;
            }
          }

          // The list has an even length, so the last entry is always a zip, and unpacking it
          // successfully ends the whole run.
          if (mDownloadedFileCount == mFileSizeList.length - 1) {
            stateChangedCallback(ResultCode.Succeeded.ordinal());
            return;
          } else {
            ++mDownloadedFileCount;
          }
        }
      }

      // Captured so the anonymous `Runnable` can hand this object to the downloader as its
      // callbacks.
      final FileDownloaderCallbacks callbacks= this;
      ((Activity)Cocos2dxActivity.getContext()).runOnUiThread(new Runnable() {
        @Override
        public void run() {
          //ダウンローダー
          File file = new File(mLocalFileNameList[mDownloadedFileCount]);

          // The downloader is created and run on the UI thread, writing to the target file's
          // directory under the target file's name.
          FileDownloader downloader = new FileDownloader(file.getParent(), callbacks);
          downloader.execute(new String[] { mUrlList[mDownloadedFileCount], file.getName() });
        }
      });

    } catch (Exception e) {
      // Any unexpected exception, such as an unreadable tsv header, is reported as plain `Failed`
      // rather than `DownloadFailed`.
      stateChangedCallback(ResultCode.Failed.ordinal());
    }
  }

  //ダウンロード処理
  public static void download_s() {
    getInstance().download();
  }

  public void download() {
    // Starts at the index `check` reset to 0, so it relies on `check` having returned `Download`.
    next(true, 0);
  }
  
  // ダウンロード済みファイル数を取得する
  public static int getDownloadedFileCount_s() {
    return getInstance().getDownloadedFileCount();
  }
  
  /**
   * The index of the entry in progress; tsv and zip files are counted separately, as in
   * `getTotalFileCount`.
   */
  public int getDownloadedFileCount() {
    return mDownloadedFileCount;
  }
  
  // ダウンロード対象のファイル総数を取得する
  public static int getTotalFileCount_s() {
    return getInstance().getTotalFileCount();
  }
  
  public int getTotalFileCount() {
    // Twice the number of queued keys; the array stays null until a `check` call has queued at
    // least one download.
    return mFileSizeList.length;
  }

  //ダウンロード状態
  private DownloadState mDownloadState;
  /**
   * These three arrays run in parallel, with one slot per file to fetch.
   */
  private String[] mUrlList;
  private String[] mLocalFileNameList;
  private int[] mFileSizeList;
  private int mDownloadedFileCount;

  //圧縮ファイルの解凍
  private boolean unPackAssets(String fileName) {
    try {
      ZipInputStream zipStream = new ZipInputStream(new FileInputStream(fileName));

      String baseDir = Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath();
      // The trailing separator stops a sibling directory that shares the base path as a prefix
      // from passing the check below.
      String canonicalBaseDir = new File(baseDir).getCanonicalPath() + File.separator;
      byte[] buffer = new byte[1024];
      ZipEntry zipEntry = null;
      while((zipEntry = zipStream.getNextEntry()) != null) {
        File outputFile = new File(baseDir + File.separator + zipEntry.getName());
        // An entry name that resolves outside the files directory, for example through `..`,
        // aborts the unpack and makes it report failure.
        if (!outputFile.getCanonicalPath().startsWith(canonicalBaseDir)) {
          zipStream.close();
          return false;
        }
        // The stream is opened on the entry path directly, so a directory entry or a missing
        // parent folder throws, and the method returns false.
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        int length = -1;
        while((length = zipStream.read(buffer, 0, buffer.length)) != -1) {
          outputStream.write(buffer, 0, length);
        }
        outputStream.close();
        zipStream.closeEntry();
      }
      zipStream.close();

      return true;
    } catch (Exception e) {
    }

    return false;
  }
  
  //進捗更新
  private float mProgress;
  
  @Override
  public void onProgress(float progress) {
    // Holds the latest fraction reported by the downloader.
    mProgress = progress;
  }

  //ダウンロード終了/エラー
  @Override
  public void onStateChanged(State resultCode) {
    if (resultCode == State.Complete) {
      // The actual byte length on disk is passed on for `next` to compare; states not listed here
      // are ignored.
      next(false, (int) new File(mLocalFileNameList[mDownloadedFileCount]).length());
    } else if (resultCode == State.FileNotFound || resultCode == State.Failed) {
      stateChangedCallback(ResultCode.Failed.ordinal());
    } else if (resultCode == State.SdcardUnavailable) {
      stateChangedCallback(ResultCode.SDCardUnavailable.ordinal());
    }
  }

  /**
   * Receives the `ResultCode` ordinals: 0 Succeeded, 1 Failed, 2 DownloadFailed, 3 UnpackFailed, 4
   * SDCardUnavailable.
   */
  public static native void stateChangedCallback(int resultCode);

  /**
   * Maps an entry name inside a pack to its pack file, byte offset and size; it stays null until
   * `loadPackFiles` runs.
   */
  private Hashtable<String, PackData> mPackDataList;

  /**
   * Expects `{"data": [fileKeys]}`; parse errors are swallowed, so nothing is loaded.
   */
  public static void loadPackFiles_s(String param) {
    try {
      JSONObject jsonObject = new JSONObject(param);
      JSONArray packFileNameList = jsonObject.getJSONArray("data");
      String[] packFileNameDataList = new String[packFileNameList.length()];
      for (int i = 0; i < packFileNameList.length(); ++i) {
        packFileNameDataList[i] = packFileNameList.getString(i);
      }

      getInstance().loadPackFiles(packFileNameDataList);
    } catch (Exception e) {
    }
  }

  /**
   * Collects the unique `.gm` names listed in the existing manifests, then parses each pack's
   * header into a fresh table.
   */
  public void loadPackFiles(String[] fileKeyList) {
    try {
      ArrayList<String> localPackFileList = new ArrayList<String>();
      for (int i = 0; i < fileKeyList.length; ++i) {
        String fileKey = fileKeyList[i];

        String tsvFileName = Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + fileKey + ".tsv";
        File file = new File(tsvFileName);
        if (file.exists()) {
          BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tsvFileName)));
          // 先頭行はバージョン
          reader.readLine();

          String line = null;
          while((line = reader.readLine()) != null) {
            String[] param = line.split("\t");

            if (!localPackFileList.contains(param[0]) && param[0].endsWith(".gm")) {
              localPackFileList.add(param[0]);
            }
          }
          reader.close();
        }
      }

      mPackDataList = new Hashtable<String, PackData>();
      for (String packFileName: localPackFileList) {
        ArrayList<String> keyList = new ArrayList<String>();
        ArrayList<Integer> offsetList = new ArrayList<Integer>();
        DataInputStream in = new DataInputStream(new FileInputStream(Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + packFileName));
        // Header layout: a little-endian 32-bit entry count, then per entry one length byte
        // followed by the name bytes, then count+1 little-endian 32-bit offsets.
        int size = in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
        for (int i = 0; i < size; ++i) {
          int filenameLength = in.read();
          byte[] filename = new byte[filenameLength];
          in.readFully(filename);
          // The name is decoded with the platform default charset; if two packs hold the same
          // name, the pack read later replaces the earlier entry.
          String key = new String(filename);
          keyList.add(key);

          PackData packData = new PackData();
          packData.exists = true;
          packData.packFileName = packFileName;
          mPackDataList.put(key, packData);
        }

        // The extra offset marks the end of the last entry. Example: with count 2 and offsets 8,
        // 20, 50, the sizes are 12 and 30.
        for (int i = 0; i < size + 1; ++i) {
          int offset = in.read() | (in.read() << 8) | (in.read() << 16) | (in.read() << 24);
          offsetList.add(offset);
        }

        for (int i = 0; i < size; ++i) {
          mPackDataList.get(keyList.get(i)).offset = offsetList.get(i);
          mPackDataList.get(keyList.get(i)).fileSize = offsetList.get(i + 1) - offsetList.get(i);
        }
        in.close();
      }
    } catch (Exception e) {
    }
  }

  //パック済みのデータ情報を取得
  public static String getPackData_s(String fileName) {
    try {
      // An unknown name yields a fresh `PackData`; if the table was never loaded, the exception
      // makes this return null.
      PackData packData = getInstance().getPackData(fileName);
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("exists", packData.exists);
      jsonObject.put("packFileName", packData.packFileName);
      jsonObject.put("offset", packData.offset);
      jsonObject.put("fileSize", packData.fileSize);

      return jsonObject.toString();
    } catch (Exception e) {
    }

    return null;
  }

  public PackData getPackData(String fileName)
  {
    if (mPackDataList.containsKey(fileName)) {
      return mPackDataList.get(fileName);
    } else {
      return new PackData();
    }
  }

  public static String getPackFilePath_s()
  {
    return getInstance().getPackFilePath();
  }

  public String getPackFilePath()
  {
    // The same directory that holds the manifests, the packs and the unpacked files.
    return Cocos2dxActivity.getContext().getExternalFilesDir(null).getAbsolutePath();
  }
}
