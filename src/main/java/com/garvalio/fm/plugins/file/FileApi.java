/*
 * Exposes file-system operations as a plugin named "fm.file": existence and type checks, create
 * and delete, text and Base64 read and write, splitting, zip and unzip, copy and move, listing,
 * info, MD5, video re-encoding and JPEG compression. Most public methods share one shape: ask for
 * storage permission, reply with an error if it is denied, otherwise read parameters from the
 * PluginRequest inside an async block and report through the PluginResponse. The private recursive
 * helpers copy, delete, length, createFile and mkParentFile serve several of these operations. Two
 * fields carry state between calls: response holds the pending reply for the picker, and
 * foundFiles collects matches during the extension search.
 */
package com.garvalio.fm.plugins.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.FmLog;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;
import com.garvalio.fm.plugins.file.library.LFilePicker;
import com.garvalio.fm.plugins.file.videocompression.MediaController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public final class FileApi extends PluginBase {

    /**
     * Request code given to the picker and checked in the activity-result callback, so that only
     * picker results complete the stored response.
     */
    private static final int PICKER_REQUEST_CODE = 0x40;
    /**
     * Pending reply for pick(). It is set just before the picker starts and answered from
     * onActivityResult, so a second pick made before the first returns replaces the earlier reply.
     */
    private PluginResponse response;

    /**
     * A single static helper shared by every FileApi instance and used only by getMD5.
     */
    private static FileMD5 fileMD5 = new FileMD5();

    @Override
    public String name() {
        return "fm.file";
    }

    /**
     * Match list shared by all the recursive listFilesByExtension calls. fileList replaces it with
     * a new list before each search, so results from an earlier search are dropped.
     */
    private ArrayList<String> foundFiles;

    public FileApi(){
        ActivityEvent activityEvent = new ActivityEvent() {
            @Override
            public void onActivityResult(Integer requestCode, Integer resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // A result with another request code or a code other than RESULT_OK is ignored,
                // and the stored response gets no reply.
                if(resultCode == Activity.RESULT_OK && requestCode == PICKER_REQUEST_CODE) {
                    // The picker returns the chosen paths in the "paths" extra, and they are sent
                    // back as a JSON array of strings.
                    ArrayList<String> list = data.getStringArrayListExtra("paths");
                    response.onSuccess(new JSONArray(list));
                }
            }
        };
    }

    //文件视频压缩
    public void zipVideo(final PluginRequest request,final PluginResponse response){
        // Every permission-guarded method here uses request code 0x11, and a denial always ends in
        // onError("permission denied").
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if(!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                // async
                async(new AsyncBlock() {

                    @Override
                    public void run() throws Throwable {
                        String path = request.getString("from","");
                        String newPath =  request.getString("to","");
                        // "level" divides both the bitrate and the frame size. It is clamped to
                        // 1..10, so 1 keeps the source values and 10 cuts them to a tenth.
                        int proportion = request.getInt("level", 1);

                        if(proportion<1){
                            proportion=1;
                        }else if(proportion>10){
                            proportion=10;
                        }

                        File file = new File(path);
                        if (!file.exists()){
                            response.onError("no file!");
                            return;
                        }

                        // Bitrate, height and width are read from the source file's metadata.
                        // Integer.valueOf throws if any of these keys is missing.
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(path);

                        //码率
                        int bitRate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / proportion;
                        //视频高宽
                        int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)) / proportion;
                        int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) / proportion;
                        // Only the dimensions get floors, and the bitrate is divided with no
                        // minimum. For example, a 1920x1080 source at level 4 gives height 270 and
                        // width 480. At level 10 the height of 108 is raised to 256, while the
                        // width of 192 already clears the floor of 180.
                        if (height < 256) {  //压缩后的视频尺寸太小会不清晰
                            height = 256;
                        }
                        if (width < 180) {
                            width = 180;
                        }

                        File newFile= new File(newPath);
                        // convertVideo receives the height before the width and reports success as
                        // a boolean. A false result ends the request with onError.
                        boolean ok = MediaController.getInstance().convertVideo(path, newFile, height, width, bitRate);
                        if (ok) {
                            Log.v("", "Video Conversion Complete");
                        } else {
                            Log.v("", "Video conversion in progress");
                            response.onError("video conversion error");
                            return;
                        }

                        // The success reply is the path in MediaController.cachedFile, read after
                        // the conversion finishes.
                        response.onSuccess(MediaController.cachedFile.getPath());
                    }

                }, response);

            }});

    }

    //文件MD5
    public void getMD5(final PluginRequest request,final PluginResponse response){
        requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if(!granted) {
                    FmLog.e("permission denied");
                    response.onError("permission denied");
                    return;
                }

                // async
                async(new AsyncBlock() {

                    @Override
                    public void run() throws Throwable {
                        // A missing path defaults to "", which is not an existing file, so the
                        // request ends in "file not found".
                        String path = request.getString("path", "");
                        File file = new File(path);
                        if(!file.exists()){
                            response.onError("file not found");
                            return;
                        }
                        response.onSuccess(fileMD5.getFileMD5(file));
                    }

                }, response);

            }});
    }

    /**
     * Needs no storage permission; the reply is the application's package name taken from the
     * plugin context.
     */
    public void getPackageName(final PluginResponse response) {
        // async
        async(new AsyncBlock() {

            @Override
            public void run() throws Throwable {
                response.onSuccess(context.getPackageName());
            }

        }, response);
    }

    /**
     * Replies with the absolute path of the app's internal files directory, with no permission
     * request.
     */
    public void getFilesDir(final PluginResponse response) {
        // async
        async(new AsyncBlock() {

            @Override
            public void run() throws Throwable {
                File file = context.getFilesDir();
                response.onSuccess(file.getAbsolutePath());
            }

        }, response);
    }

    public void getStorageDir(final PluginResponse response) {
        // async
        async(new AsyncBlock() {

            @Override
            public void run() throws Throwable {
                // Replies with the root of shared external storage. Unlike most methods here, it
                // asks for no permission first.
                File file = Environment.getExternalStorageDirectory();
                response.onSuccess(file.getAbsolutePath());
            }

        }, response);
    }

	/**
	 * check file or folder is exists.
	 *
	 * @param request
	 * @param response
	 */
	public void exists(final PluginRequest request, final PluginResponse response) {
		// async
		async(new AsyncBlock() {

			@Override
			public void run() throws Throwable {
				// Skips the permission request and replies true or false for any path. An empty
				// path gives false.
				String path = request.getString("path", "");
                response.onSuccess(new File(path).exists());
			}

		}, response);
	}

	/**
	 * check is a file.
	 *
	 * @param request
	 * @param response
	 */
	public void isFile(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						// True only for an existing regular file, and false for directories and
						// missing paths.
						response.onSuccess(new File(path).isFile());
					}

				}, response);

			}});
	}

	/**
	 * check if a dir.
	 *
	 * @param request
	 * @param response
	 */
	public void isDirectory(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
                        // True only when the path exists and is a directory.
                        response.onSuccess(new File(path).isDirectory());
					}

				}, response);

			}});

	}

	/**
	 * create a new file.
	 *
	 * @param request
	 * @param response
	 */
	public void create(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						// Replies false if the file already exists. Missing parent directories are
						// not created here, so createNewFile throws an IOException, which
						// propagates out of run.
						response.onSuccess(new File(path).createNewFile());
					}

				}, response);

			}});

	}

	/**
	 * delete file or dir.
	 *
	 * @param request
	 * @param response
	 */
	public void delete(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						// Uses the recursive delete helper, so a directory is emptied before it is
						// removed. The reply is false at the first entry that cannot be deleted.
						response.onSuccess(delete(new File(path)));
					}

				}, response);

			}});

	}

	/**
	 * create dir.
	 *
	 * @param request
	 * @param response
	 */
	public void mkdirs(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						// mkdirs also replies false when the directory already exists, not only
						// when creation fails.
						response.onSuccess(new File(path).mkdirs());
					}

				}, response);

			}});

	}

	/**
	 * delete dir.
	 *
	 * @param request
	 * @param response
	 */
	public void rmdirs(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						// Same recursive helper as delete(), so a plain file path is removed here
						// too.
						response.onSuccess(delete(new File(path)));
					}

				}, response);

			}});

	}

	/**
	 * split a big file to small files.
	 *
	 * @param request
	 * @param response
	 */
	public void split(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						File from = new File(path);
						if(!from.exists()) {
							response.onError("file not found");
							return;
						}

						String dest = request.getString("dest", "");
						if(dest.isEmpty()) {
							response.onError("dest not set");
							return;
						}
						File toDir = new File(dest);
						if(!toDir.exists()) {
							// The destination directory is created on demand. Parts are written
							// into it as <name>_<index><ext>.
							toDir.mkdirs();
						}

						// Part size in bytes, 1 MiB by default.
						long length = request.getLong("length", 1024*1024);

						// The file name loses its last extension, and ext keeps the dot. Example:
						// "/sd/movie.mp4" gives "movie" and ".mp4", so a 2.5 MiB file split by 1
						// MiB yields count 3 and the parts movie_0.mp4, movie_1.mp4 and
						// movie_2.mp4, the last holding 0.5 MiB.
						String fileName = from.getName().replaceAll("[.][^.]+$", "");
						String ext = "";
						if(path.contains(".")) ext = path.substring(path.lastIndexOf("."));

						long fileLength = from.length();

						// The part count is rounded up so a partial tail still gets its own part.
						// An empty file gives count 0 and writes nothing.
						int count = (int)Math.ceil(fileLength / (double)length);
						FileInputStream fis = new FileInputStream(from);
						for(int i = 0; i < count; i++) {
							// A fresh buffer of the full part size is made for each part, so the
							// part size must fit in an int.
							byte[] b = new byte[(int)length];
							int len = fis.read(b);
							// Only the bytes actually read are written, which keeps the last,
							// shorter part at its real size.
							if(len > 0) {
								File to = new File(dest + "/" + fileName + "_" + i + ext);
								createFile(to);

								FileOutputStream fos = new FileOutputStream(to);
								fos.write(b, 0, len);
								fos.close();
							}
						}

						fis.close();
						// The reply is a JSON object holding the part count and the original file
						// length.
						response.onSuccess(getJSONObject(new String[] {"count", "length"}, new Object[] {count, fileLength}));
					}

				}, response);

			}});

	}

	/**
	 * read file content as text.
	 *
	 * @param request
	 * @param response
	 */
	public void read(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						File file = new File(path);
						if(file.exists()) {
							FileInputStream fis = new FileInputStream(file);
							byte[] b = new byte[8192];
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							int len;
							// Reads in 8 KiB blocks until read returns -1 and collects everything
							// in memory before replying.
							while((len = fis.read(b)) > 0) {
								baos.write(b, 0, len);
							}

							fis.close();

							// The bytes are decoded with the platform default charset.
							response.onSuccess(baos.toString());
						} else {
							response.onError("file not found");
						}

					}

				}, response);

			}});

	}

	/**
	 * write text to file.<br>
	 * if file not exists, it will be created.<br>
	 * if dir not exists, it will be created.<br>
	 *
	 * @param request
	 * @param response
	 */
	public void write(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						String content = request.getString("data", "");
						File file = new File(path);
						File parent = file.getParentFile();
						// Missing parent directories are created before the file itself.
						if(!parent.exists()) parent.mkdirs();
						if(!file.exists()) file.createNewFile();

						// FileOutputStream truncates an existing file, so the text replaces the
						// old content instead of being appended. getBytes uses the default
						// charset.
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(content.getBytes());

						fos.close();

						response.onSuccess(true);
					}

				}, response);

			}});

	}

	/**
	 * read file content as base64 String.
	 *
	 * @param request
	 * @param response
	 */
	public void base64Encode(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						File file = new File(path);
						if(file.exists()) {
							FileInputStream fis = new FileInputStream(file);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// The buffer is sized to the whole file, so most files are read in one
							// pass, and the loop continues until EOF.
							byte[] b = new byte[(int)file.length()];
							int len;
							while((len = fis.read(b)) > 0) {
								baos.write(b, 0, len);
							}

							fis.close();
							// NO_WRAP yields a single line without line breaks.
							String encode = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
							baos.close();

							response.onSuccess(encode);
						} else {
							response.onError("file not found");
						}

					}

				}, response);

			}});

	}

	/**
	 * decode base64 String to bytes.
	 *
	 * @param request
	 * @param response
	 */
	public void base64Decode(final PluginRequest request, final PluginResponse response) {
		// async
		async(new AsyncBlock() {

			@Override
			public void run() throws Throwable {
				String base64 = request.getString("base64", "");
				// Needs no permission and touches no file; the reply is the decoded byte array
				// itself.
				byte[] decode = Base64.decode(base64, Base64.NO_WRAP);

				response.onSuccess(decode);
			}

		}, response);

	}

	/**
	 * zip file or folder.
	 *
	 * @param request
	 * @param response
	 */
	public void zip(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					// Walks the tree depth-first and builds entry names from the top-level name.
					// Zipping "docs" that holds "a.txt" gives the entry "docs/a.txt". Directories
					// get no entry of their own, so empty directories are not stored.
					private void zipFile(File file, String name, ZipOutputStream zos) throws IOException {
						if(!file.isDirectory()) {
							// 压缩文件
							byte[] b = new byte[8192];

							FileInputStream fis = new FileInputStream(file);

							ZipEntry ze = new ZipEntry(name);
							zos.putNextEntry(ze);
							int len;
							while((len = fis.read(b)) > 0) {
								zos.write(b, 0, len);
							}

							fis.close();
							// Each file's entry is closed before the next one starts, which
							// ZipOutputStream requires.
							zos.flush();
							zos.closeEntry();
						} else {
							// 压缩目录
							File[] lists = file.listFiles();

							for(File f : lists) {
								zipFile(f, name + File.separator + f.getName(), zos);
							}
						}

					}

					@Override
					public void run() {
						boolean result = false;
						try {
							String to = request.getString("to", "");
							String from = request.getString("from", "");
							File file = new File(from);
							if(file.exists()) {
								String comment = request.getString("comment", "");
								// Compression level defaults to 9 and is clamped to Deflater's
								// range of 0..9.
								int level = request.getInt("level", 9);
								if(level < Deflater.NO_COMPRESSION) level = Deflater.NO_COMPRESSION;
								else if(level > Deflater.BEST_COMPRESSION) level = Deflater.BEST_COMPRESSION;

								FileOutputStream fos = new FileOutputStream(to);
								ZipOutputStream zos = new ZipOutputStream(fos);

								zos.setMethod(ZipOutputStream.DEFLATED);
								zos.setLevel(level);
								zos.setComment(comment);

								// The root entry is named after the source's own name, so the
								// parent path is not stored.
								zipFile(file, file.getName(), zos);

								zos.close();
								result = true;
							} else {
								response.onError("file not found");
								return;
							}
						} catch(Throwable e) {
							e.printStackTrace();
						}

						response.onSuccess(result);
					}

				}, response);

			}});

	}

	/**
	 * unzip file.
	 *
	 * @param request
	 * @param response
	 */
	public void unZip(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						boolean result = false;
						String from = request.getString("from", "");
						String to = request.getString("to", "");

						File file = new File(from);
						if(file.exists()) {
							File toDir = new File(to);
							if(!toDir.exists()) {
								toDir.mkdirs();
							}

							ZipFile zf = new ZipFile(file);
							Enumeration<? extends ZipEntry> entries = zf.entries();

							while(entries.hasMoreElements()) {
								ZipEntry ze = entries.nextElement();
								InputStream is = zf.getInputStream(ze);

								// The output path is formed by plain concatenation of the target
								// directory and the entry name.
								String entry = to + File.separator + ze.getName();

								File f = new File(entry);
								// The canonical form resolves "." and ".." segments. An entry that
								// lands outside the target directory closes the archive and
								// throws, which ends the extraction; entries written before it
								// stay on disk. Adding the separator stops a sibling such as
								// "/out2" from passing as a child of "/out".
								if(!f.getCanonicalPath().startsWith(toDir.getCanonicalPath() + File.separator)) {
									zf.close();
									throw new IOException("entry outside the target folder: " + ze.getName());
								}
								if(ze.isDirectory()) {
									// For a directory entry such as "a/b/", File drops the
									// trailing slash, so only the parent ".../a" is created here.
									// The "b" directory appears once a file inside it is written.
									mkParentFile(f);
								} else {
									// createFile makes any missing parent directories, so file
									// entries can arrive before their folders.
									createFile(f);

									FileOutputStream fos = new FileOutputStream(f);
									byte[] b = new byte[8192];
									int len;
									while((len = is.read(b)) > 0) {
										fos.write(b, 0, len);
									}

									fos.close();
									is.close();
								}
							}
							zf.close();

							result = true;
						} else {
							response.onError("file not found");
							return;
						}

						response.onSuccess(result);
					}

				}, response);

			}});

	}

	/**
	 * move file / dir to other.
	 *
	 * @param request
	 * @param response
	 */
	public void move(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						boolean result = false;
						String from = request.getString("from", "");
						String to = request.getString("to", "");

						File file = new File(from);
						if(file.exists()) {
							File toFile = new File(to);
							// A destination ending in "/", or any directory source, is treated as
							// a directory; otherwise an empty destination file is created first.
							if(to.endsWith("/") || file.isDirectory()) toFile.mkdirs();
							else createFile(toFile);

							// When the source is a file and the destination is a directory, the
							// helper copies into it under the source's name. Example: from
							// "/a/x.txt" to "/b/" gives "/b/x.txt".
							copy(file, toFile);
							result = true;

							// The source is removed only after the copy returns, and the result of
							// the delete is not checked, so the reply is true even if the source
							// remains.
							delete(file);
						} else {
							response.onError("file not found");
							return;
						}

						response.onSuccess(result);
					}

				}, response);

			}});

	}

	/**
	 * copy file / dir to other.
	 *
	 * @param request
	 * @param response
	 */
	public void copy(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						boolean result = false;
						String from = request.getString("from", "");
						String to = request.getString("to", "");

						File file = new File(from);
						if(file.exists()) {
							File toFile = new File(to);
							// Same destination rule as move: a trailing "/" or a directory source
							// makes the destination a directory.
							if(to.endsWith("/") || file.isDirectory()) toFile.mkdirs();
							else createFile(toFile);

							copy(file, toFile);
							result = true;
						} else {
							response.onError("file not found");
							return;
						}

						response.onSuccess(result);
					}

				}, response);

			}});

	}

	/**
	 * get file names in dir.
	 *
	 * @param request
	 * @param response
	 */
	public void list(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						File file = new File(path);
						// The reply is "file not found" both for a missing path and for a path
						// that is a regular file.
						if(file.exists() && file.isDirectory()) {
							JSONArray result = new JSONArray();
							File[] files = file.listFiles();

							for(File f : files) {
								// Directory entries get a trailing separator so the caller can
								// tell them from files. The order is whatever listFiles returns.
								result.put(f.isDirectory() ? f.toString() + File.separator : f.toString());
							}

							response.onSuccess(result);
						} else {
							response.onError("file not found");
						}
					}

				}, response);

			}});

	}

	/**
	 * get information about file or dir.
	 *
	 * @param request
	 * @param response
	 */
	public void info(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			public void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// async
				async(new AsyncBlock() {

					@Override
					public void run() throws Throwable {
						String path = request.getString("path", "");
						File file = new File(path);
						if(file.exists()) {
							// For files the length is the file size. For directories it is the
							// recursive sum of all contained file sizes from length(File).
							response.onSuccess(getJSONObject(
									new String[] {"name", "path", "length", "isDirectory", "isFile", "lastModified"},
									new Object[] {file.getName(), file.getAbsolutePath(), file.isFile() ? file.length() : length(file), file.isDirectory(), file.isFile(), file.lastModified()})
							);
						} else {
							response.onError("file not found");
						}
					}

				}, response);

		}});

	}

	// 返回字符串路径
	private void getCacheDir(final PluginResponse response) {
		// Answers synchronously with the app cache directory path.
		response.onSuccess(context.getCacheDir().getAbsolutePath());
	}

	// 获取文件夹大小
	private long length(File file) {
		// Sums file sizes depth-first. A missing path counts as 0, and a directory's own entry
		// size is never added.
		long length = 0;
		if(file.exists()) {
			if(file.isDirectory()) {
				for(File f : file.listFiles()) {
					length += length(f);
				}
			} else {
				length += file.length();
			}
		}

		return length;
	}

	// 创建父文件夹
	private void mkParentFile(File file) {
		// Only creates missing parents. getParentFile is null for a bare name with no directory
		// part.
		File parent = file.getParentFile();
		if(!parent.exists()) parent.mkdirs();
	}

	// 复制文件 / 文件夹
	private void copy(File src, File dst) throws IOException {
		if(src.exists()) {
			if(!src.isDirectory()) {
				// A file copied onto an existing directory lands inside it under its own name.
				if(dst.isDirectory()) {
					dst = new File(dst, src.getName());
				}

				FileInputStream fis = new FileInputStream(src);
				FileOutputStream fos = new FileOutputStream(dst);
				byte[] b = new byte[8192];
				int len;
				while((len = fis.read(b)) > 0) {
					fos.write(b, 0, len);
				}

				fos.close();
				fis.close();
			} else {
				// Directories are recreated at the destination, and each child is copied into a
				// same-named child path. A missing source copies nothing.
				dst.mkdirs();
				for(File file : src.listFiles()) {
					copy(file, new File(dst, file.getName()));
				}
			}
		}

	}

	// 删除
	private boolean delete(File file) {
		// Children are removed first because File.delete fails on a non-empty directory. The walk
		// stops at the first failure and leaves the remaining entries in place.
		if(file.isDirectory()) {
			for(File f : file.listFiles()) {
				if (!delete(f)) return false;
			}
		}

		return file.delete();
	}

	// 创建文件
	private boolean createFile(File file) {
		// Returns true when the path already exists, even as a directory. An IOException from
		// creation becomes false instead of propagating.
		boolean result = false;
		if(file == null) return false;

		if(!file.exists()) {
			try {
				mkParentFile(file);
				result = file.createNewFile();
			} catch (IOException e) {
				result = false;
			}
		} else {
			result = true;
		}

		return result;
	}

	// 文件选择控件
	private void pick(final PluginRequest request, final PluginResponse response) {
		requestPermissions(Permission.STORAGE, 0x11, new Permission.PermissionReceiver() {
			@Override
			protected void onRequestPermissionsResult(boolean granted) {
				if(!granted) {
					FmLog.e("permission denied");
					response.onError("permission denied");
					return;
				}

				// "filter" holds file extensions given to the picker. An empty array means no
				// filter is set.
				JSONArray array =request.getJSONArray("filter", new JSONArray());
				//选择数量
				int count = request.getInt("count",9);

				// Counts outside 1..9 fall back to the maximum of 9.
				if(count<1||count>9){
					count=9;
				}
				// Browsing starts at the external storage root unless "path" is given.
				String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();

				LFilePicker picker = new LFilePicker()
						.withFragment(fragment)
						.withMaxNum(count)
						.withStartPath(request.getString("path",defaultPath))
						.withRequestCode(PICKER_REQUEST_CODE);

				if(array.length() > 0) {
					ArrayList<String> filter = new ArrayList<String>();
					try {
						// A filter item that cannot be read as a string is skipped with a printed
						// trace, and the items read before it are kept.
						for(int i = 0, len = array.length(); i < len; i++) {
							filter.add(i, array.getString(i));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					picker.withFileFilter(filter.toArray(new String[0]));
				}

				// The response must be stored before the picker starts, because the
				// activity-result callback answers through this field.
				FileApi.this.response = response;
				picker.start();

			}});
	}



    //按扩展名列出文件，例如"pdf"
    private void fileList(final PluginRequest request, final PluginResponse response){
        // The shared list is reset first so that matches from an earlier search are not returned
        // again.
        foundFiles = new ArrayList<String>();
        JSONArray array =request.getJSONArray("filter", new JSONArray());
        String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path =request.getString("path",defaultPath);
        List<String> found = listFilesByExtension(path,array);
        JSONArray paths = new JSONArray(found);
        response.onSuccess(paths);
        // Every match is also written to the log after the reply has been sent.
        for (int i = 0; i < found.size(); i++) {
            Log.e("TAG","found------------------"+found.get(i));
        }
    }

    //递归查找指定扩展名的文件，例如"pdf"
    public List<String> listFilesByExtension(String dirPath,JSONArray array) {
        // Returns null for an empty path, a missing path, or a directory with no entries.
        // Otherwise it returns the shared foundFiles list.
        if (TextUtils.isEmpty(dirPath)) return null;
        File filePath = new File(dirPath);
        if (!filePath.exists()) return null;
        File[] files = filePath.listFiles();
        if (files != null && files.length>0) {
            for (File file : files) {
                 // Subdirectories are searched recursively. Their matches go straight into
                 // foundFiles, so the value returned by the inner call is not needed.
                 if (file.isDirectory()) {
                    //是文件夹则再次遍历
                     listFilesByExtension(file.getAbsolutePath(),array);
                } else {
                    String filename = file.getName();
                    // The extension is the text after the last dot, and a name with no dot is
                    // compared whole. Example: "report.final.pdf" gives "pdf", and equals is
                    // case-sensitive, so "PDF" does not match "pdf".
                    String fileStr = filename.substring(filename.lastIndexOf(".")+1);
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            if (fileStr.equals(array.getString(i))) {
                                foundFiles.add(file.getAbsolutePath());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return foundFiles;
        }else {
            return null;
        }
    }


    //图片压缩
    /**
     * 请求参数: path 压缩路径, size 建议压缩大小(MB), newpath 保存路径
     * 返回保存路径或错误信息
     *
     * @param request
     * @param response
     */
    public void compressImage(final PluginRequest request, final PluginResponse response){
        // Runs on the calling thread with no permission request. With no "newpath" the source file
        // is overwritten in place.
        String from = request.getString("path", "");
        // Target ceiling in MB. The loop compares against size*1024*1024 bytes, so the default of
        // 2 means 2,097,152 bytes.
        int size = 2;
        if(request.has("size")) {
            size = request.getInt("size", 2);
        }
        String to = from;
        if(request.has("newpath")) {
            to = request.getString("newpath", from);
        }

        Log.e("TAG","图片处理开始..");
        // 获取尺寸压缩倍数
        Bitmap bm = compressByResolution(from, 1024, 720);
        if (bm==null){
            Log.e("TAG", "bitmap 为空");
            response.onError("bitmap null");
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The first encode uses quality 100, which gives the baseline size that the loop checks.
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        Log.e("TAG","图片分辨率压缩后："+baos.toByteArray().length / 1024+"KB");

        int options = 100;
        int subtractSize=0;

        // 循环判断如果压缩后图片是否大于size MB,大于继续压缩
        while (baos.toByteArray().length > (size*1024*1024)) {

            // The quality step depends on the current size in KB. Example: a 3000 KB first encode
            // against a 2 MB limit gets step 60, so the next encode uses quality 40; if that
            // output is 1500 KB, the loop stops.
            subtractSize=getSubtractSize(baos.toByteArray().length / 1024);
            // The buffer must be cleared first, otherwise the next encode would be appended to the
            // previous bytes.
            baos.reset();// 重置baos即清空baos

            options -= subtractSize;

            bm.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

            Log.e("TAG","图片压缩后："+baos.toByteArray().length / 1024+"KB");
        }
        Log.e("TAG","图片处理完成!"+baos.toByteArray().length / 1024+"KB");
        try{
            // A write failure is only printed, and the reply still reports the target path.
            FileOutputStream fos = new FileOutputStream(new File(to));
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
        }catch (Exception e){
            e.printStackTrace();
        }

        // 释放bitmap
        if (bm != null) {
            // Frees the bitmap's pixel memory once the bytes are written. bm is already known to
            // be non-null here.
            bm.recycle();
        }

        response.onSuccess(to);
    }

    /**
     * 按照分辨率压缩，生成缩略图
     *
     * @param srcPath
     * @param destWidth
     * @param destHeight
     * @return
     */
    private static Bitmap compressByResolution(String srcPath, int destWidth,int destHeight) {

        BitmapFactory.Options op = new BitmapFactory.Options();

        // The first decode reads only the bounds, so no pixels are allocated and the returned
        // bitmap is null.
        op.inJustDecodeBounds = true;

        Bitmap bmp = BitmapFactory.decodeFile(srcPath, op); // 此时返回的bmp为空

        int srcWidth = op.outWidth;
        int srcHeight = op.outHeight;

        // Integer ratios are taken per side, and the smaller one is kept so that neither side
        // drops below its target. Example: 4000x3000 against 1024x720 gives 3 and 4, and sample
        // size 3 is requested.
        int widthRatio = srcWidth / destWidth;
        int heightRatio = srcHeight / destHeight;

        if (widthRatio >= heightRatio) {
            widthRatio = heightRatio ;
        }

        // Images already smaller than the target get ratio 1, so they are never scaled up.
        if (widthRatio < 1) {
            widthRatio = 1;
        }

        Log.e("TAG","图片分辨率压缩比例："+widthRatio);

        op.inSampleSize = widthRatio;

        op.inJustDecodeBounds = false;

        // The second decode loads the pixels. It returns null if the file cannot be decoded, and
        // the caller checks for that.
        bmp = BitmapFactory.decodeFile(srcPath, op);

        return bmp;
    }

    /**
     * 按当前图片大小(KB)返回质量递减的步长
     *
     * @param length
     * @return
     */
    private static int getSubtractSize(int length){
        // Thresholds are in KB. Above 1000 the step is 60, above 750 it is 40, above 500 it is 20,
        // and anything else gets 10.
        if(length>1000){
            return 60;
        }else if(length>750){
            return 40;
        }else if (length>500){
            return 20;
        }
        return 10;
    }
}
