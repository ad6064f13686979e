package ui_Controller.ui_Gallery.ui_PhoneGallery;

import GeneralFunction.ImageMetadata;
import GeneralFunction.Logger;
import GeneralFunction.base.BaseActivity;
import GeneralFunction.file.FileUtil;
import GeneralFunction.share.ShareHelper;
import GeneralFunction.share.ShareParams;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrinex.blender.MadvBlender;
import com.zenrinex.exiv2.MadvExiv2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui_Controller.CustomWidget.SingleHorizontalScrollView.SingleHorizontalScrollView;
import ui_Controller.config.StoragePaths;
import ui_Controller.state.PlayerState;
import ui_Controller.state.SessionState;
import ui_Controller.state.SortableItem;
import ui_Controller.ui_StartMode.UI_ModeMain;

/**
 * Gallery screen logic for moving media between phone storage and the SD card, sharing files, and
 * blending photos in place.
 */
public class UI_PhoneGalleryController extends BaseActivity{
	private Context context=this;
	private Activity activity=this;

	protected GalleryAdapter galleryAdapter=null;
	protected UI_ModeMain modeMain=null;

	
	// Gallery
	protected SessionState galleryState=null;
	protected PlayerState galleryState2=null;
	
	private boolean boolIsSelectionMode=false;
	protected boolean busyFlag=false;			
	protected boolean exitFlag=false;
	
	protected ImageButton backButton2=null;
	protected ImageButton cancelButton=null;
	protected ImageButton selectAllButton=null;
	protected LinearLayout headerLayout=null;

    protected LinearLayout bottomBar2=null;
    protected LinearLayout moveBar=null;
	protected ImageView panelIcon=null;
	protected Bitmap mainBitmap=null;
	protected boolean isControlsLocked=false;
	protected boolean isCancelled=false;
	protected boolean exiting=false;

	private SingleHorizontalScrollView toolbarScrollView=null;
	private LinearLayout toolbarLayout=null;
	private ImageButton toolbarLeftButton=null;
	private TextView toolbarTitleText=null;
	private ImageButton toolbarMiddleButton=null;
	private ImageButton toolbarRightButton=null;
	private TextView toolbarInfoText=null;
	private GalleryToolbar galleryToolbar=null;
	private FrameLayout toolbarFrame=null;
	
	private ShareHelper requestSender;

	/**
	 * Makes sure DCIM and DCIM/Madv Mini exist under the SD-card path held in title. mkdirs also
	 * creates any missing parents.
	 */
	protected void createGalleryFolders(){
		// if external sd gallery used, make folder in GalleryB Path
		if(sdDcimExists()){
			//if project folder not exists
			if(!sdMadvMiniExists()){
				//create the folder
				createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
			}
		}else{
			createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM");
			createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		}
	}
	
	private boolean videoThumbnailDirExists(){
		File sdcard = new File(galleryState2.title+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
		if (!sdcard.exists()) {
			return false;
		}else{
			return true;
		}
	}
	
	
	private boolean sdMadvMiniExists(){
		logMessage("sLocalGallery.szSdCardPath"+galleryState2.title,3);
		File sdcard = new File(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		if (!sdcard.exists()) {
			logMessage("SDProjectFolder not exists",3);
			return false;
		}else{
			return true;
		}
	}
	
	private boolean sdDcimExists(){
		logMessage("sLocalGallery.szSdCardPath"+galleryState2.title,3);
		File sdcard = new File(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM");
		if (!sdcard.exists()) {
			logMessage("SD DCIM not exists",3);
			return false;
		}else{
			return true;
		}
	}
	
	private void createFolder(String szPath){
		File photoFilePath;
		boolean success=false;
		photoFilePath = new File(szPath);
        success = photoFilePath.mkdirs();
		logMessage("CreateSDcardFolder"+szPath+",Status:"+success,2);
	}
	
	/**
	 * Rebuilds frameIdsA from the adapter's checked items, in ascending index order. shareFiles
	 * reads the first entry.
	 */
	protected void refreshCheckedItems(){
		galleryState2.frameIdsA.clear();
		for (int i = 0; i < galleryState2.thumbAdapterA.getCount(); i++) {
			if(galleryState2.thumbAdapterA.isItemChecked(i))
				galleryState2.frameIdsA.add(i);
		}
	}
	
	/**
	 * Same scan as above, but it fills frameIdsC, the list the move methods walk.
	 */
	protected void refreshSelectedItems(){
		galleryState2.frameIdsC.clear();
		for (int i = 0; i < galleryState2.thumbAdapterA.getCount(); i++) {
			if(galleryState2.thumbAdapterA.isItemChecked(i))
				galleryState2.frameIdsC.add(i);
		}
	}
	
	
	/**
	 * Replaces the move selection with one index.
	 */
	protected void selectSingleItem(int iItemIndex){
		galleryState2.frameIdsC.clear();
		galleryState2.frameIdsC.add(iItemIndex);
	}
	
	protected void deleteLocalFile(int iItem){
		String photoString=null;
		File photoFilePath;
		// This deletes the file under the SD-card Madv Mini folder and then rescans the path, so
		// the media store drops the removed entry.
		photoString=galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/"+galleryState.options.frames.getFileName(iItem);
		boolean success=false;		
		logMessage("deleteFile:"+photoString,2);
		photoFilePath = new File(photoString);
		success = photoFilePath.delete();
		FileUtil.scanMediaFile(activity, photoFilePath.getAbsolutePath());
	}
	
	protected boolean moveFileToSdCard(int iItem){
		String photoString=null;
		photoString=galleryState2.settings.getFilePath(iItem);

		String targetString=null;
		File targetFilePath;
		targetString=galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/"+galleryState2.settings.getFileName(iItem);
				
		// Only an exception from the copy counts as failure. A target missing afterwards is logged
		// but still returns true, and the thumbnail move's result does not change the return
		// value.
		try {
			FileUtil.copyFile(photoString, targetString);
			FileUtil.scanMediaFile(activity, targetString);
		} catch (Exception e) {
			logMessage("moveFileToSD fail!",3);
			e.printStackTrace();
			return false;
		}
		targetFilePath = new File(targetString);
		if(targetFilePath != null && targetFilePath.exists()){
			logMessage("moveFileToSD Done, file size: " + targetFilePath.length(),3);
		}else{
			logMessage("moveFileToSD Done, file not exist!",1);
		}
		int iFrameType=galleryState.options.frames.getFrameType(iItem);
		if(iFrameType==1){
			//target thm
            moveThumbnailToSdCard(iItem);
		}
		return true;
	}
	
	//move one thumbnail to sdcard  
    protected boolean moveThumbnailToSdCard(int iItem){
        String photoString=null;
        photoString=galleryState2.settings.getThumbnailPath(iItem);
        
        String targetString=null;
        targetString=galleryState2.title+"/Android/data/com.fenrotor.mini/VideoThumbnail/";
        targetString+=FileUtil.toThumbnailName(galleryState2.settings.getFileName(iItem));
        //if folder not exists, create folder
        if(!videoThumbnailDirExists()){
        	File newDir=new File(galleryState2.title+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
        	newDir.mkdir();
        }
        // The thumbnail is copied first and the source deleted only if the copy did not throw.
        try {
        	FileUtil.copyFile(photoString, targetString);
			FileUtil.deleteMediaFile(photoString, context);
			
		} catch (Exception e) {
			logMessage("moveThumbnailToSD fail!",3);
			e.printStackTrace();
			return false;
		}
        return true;
    }
	
	
	
	protected boolean moveFileToPhone(int iItem){
		String photoString=null;
		photoString=galleryState2.settings.getFilePath(iItem);

		String targetString=null;
		File targetFilePath;
		targetString=StoragePaths.mediaDirSlash+
				galleryState2.settings.getFileName(iItem);
		try {
			FileUtil.copyFile(photoString, targetString);
			FileUtil.scanMediaFile(activity, targetString);
		} catch (Exception e) {
			logMessage("moveSDFileToPhone fail!",3);
			e.printStackTrace();
			return false;
		}
		
		targetFilePath = new File(targetString);
		if(targetFilePath != null && targetFilePath.exists()){
			logMessage("moveSDFileToPhone Done, file size: " + targetFilePath.length(),3);
		}else{
			logMessage("moveSDFileToPhone Done, file not exist!",1);
		}
		
		int iFrameType=galleryState.options.frames.getFrameType(iItem);
		if(iFrameType==1){
			//target thm
			moveThumbnailToPhone(iItem);
		}
		return true;
	}
	
	protected boolean moveThumbnailToPhone(int iItem){
		String photoString=null;
		photoString=galleryState2.settings.getThumbnailPath(iItem);
		
		String targetString=null;
		targetString=StoragePaths.rootDir+"/Android/data/com.fenrotor.mini/VideoThumbnail/";
		targetString+=FileUtil.toThumbnailName(galleryState2.settings.getFileName(iItem));
		//if folder not exists, create folder
		if(!hasVideoThumbnailDir()){
			File newDir=new File(StoragePaths.rootDir+"/Android/data/com.fenrotor.mini/VideoThumbnail/");
			newDir.mkdir();
		}		        
		try {
			FileUtil.copyFile(photoString, targetString);
			FileUtil.deleteMediaFile(photoString, context);
		} catch (Exception e) {
			logMessage("moveSDThumbnailToPhone fail!",3);
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	protected void moveSdFilesToPhone(){
		logMessage("Move SDCard File To Phone",3);

		galleryState2.recording=false;
		galleryState2.muted=false;
		
		//if mobile has folder DCIM
		if(hasPhoneDcimFolder()){
			//if mobile has folder DCIM/Madv Mini
			if(!hasPhoneProjectFolder()){
				File newDir=new File(StoragePaths.mediaDirSlash);
				newDir.mkdir();
			}

			// missFlag stays true unless some file is refused for lack of space. An empty
			// selection leaves it true. A refused file does not stop the loop; the remaining files
			// are still tried.
			boolean missFlag=true;
			//No file Selected
			if(galleryState2.frameIdsC.size()==0){
				missFlag=true;
			}
			//Copy all frames
			else{
				for(int i=0;i<galleryState2.frameIdsC.size();i++){
					logMessage("Move:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
					//5.Exit the process
					if(galleryState2.recording){
						logMessage("Move canceled",3);
						//if any frame copied
						if(galleryState2.muted){
							//Media Scan all the files in the copy-destination directory
							modeMain.scanMediaFiles();
						}
						if(modeMain.getModeIndex()==1040){
							sendUiMessage(20490);
							return;
						}
						else{
							sendUiMessage(20496);
							return;
						}
					}
					//6.Check space available
					long remainingSpace=0;
					long frameSize=galleryState2.settings.getFileSize(galleryState2.frameIdsC.get(i));
					logMessage("FileSize: "+frameSize,3);
					//if thumbnail type
					if(galleryState.options.frames.getFrameType(galleryState2.frameIdsC.get(i))==1){
						//plus thumbnail size
						String filepathStr=galleryState2.settings.getThumbnailPath(galleryState2.frameIdsC.get(i));
						try{
							long tempA=new File(filepathStr).length();
							frameSize+=tempA;
							logMessage("FileSize + thm: "+frameSize,3);
						}catch(Exception e){
							e.printStackTrace();
							logMessage("FileSize + thm: Exception",3);
						}
					}

					// Free space is queried again for every file, so earlier moves in this run are
					// counted. A file needs both its own size free and the 50 MB floor of 52428800
					// bytes (50 × 1024 × 1024).
					remainingSpace=Logger.getAvailableSize(StoragePaths.rootDir, -1);
					if(remainingSpace==-1){
						logMessage("dlAvailableSize error",3);
						galleryState2.recording=true;
					}else if(remainingSpace<frameSize || remainingSpace<52428800L){
						// the file must fit and at least 50 MB must be free
						logMessage("Not enough storage space on phone memory: "+remainingSpace,3);
						missFlag=false;
					}else{
						logMessage("Moving file",3);
						boolean reCalculate=false;
						// If countA points at the last item, it is moved back one before the item
						// count drops. For example, with 10 items countA goes from 9 to 8. A
						// failed move restores it.
						if(galleryState2.countA>=galleryState2.settings.getItemCount()-1){
							reCalculate=true;
							galleryState2.countA--;
						}
						//move the file to the phone
						boolean copyFlag=moveFileToPhone(galleryState2.frameIdsC.get(i));
						if(copyFlag){
							logMessage("Move file success:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
							// Delete the file after the move
							deleteLocalFile(galleryState2.frameIdsC.get(i));						
							logMessage("Delete file",3);
							// Add new file in Database
							String targetString=StoragePaths.mediaDirSlash;
							galleryState.displayInfo.addFileRecord(
									galleryState2.settings.getGroupId(galleryState2.frameIdsC.get(i)),
									galleryState2.settings.getItemIndex(galleryState2.frameIdsC.get(i)),
								false,targetString);

							//A file is copied:
							galleryState2.muted=true;
							logMessage("DB added",3);

						}else{
							logMessage("Move file fail:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
							if(reCalculate){
								//Re add the file back to memory
								galleryState2.countA++;
							}
						}
					}
				}// End of copy ALL frames
			}
			//1.call the scanFile
			if(galleryState2.muted){
				//Media Scan all the files in the copy-destination directory
				modeMain.scanMediaFiles();
			}
			//2.After the process is done,dismiss the popup
			//3.After the process is done,dismiss the busy image
			//4.Display information message
			if(missFlag==false){
				logMessage("All move done, success:"+missFlag,3);
				if(modeMain.getModeIndex()==1040){
					sendUiMessage(20491);
					return;
				}else{
					sendUiMessage(20497);
					return;
				}
			}else{
				logMessage("All move done, success:"+missFlag,3);
				if(modeMain.getModeIndex()==1040){
					sendUiMessage(20490);
				}else{
					sendUiMessage(20496);
				}
			}
		}else{
			//create folders
			File newDir=new File(StoragePaths.rootDir+"/DCIM/");
			newDir.mkdir();
		}
	}
	
	protected void movePhoneFilesToSdCard(){
		logMessage("Move Phone File To SDCard",3);

		galleryState2.recording=false;
		galleryState2.muted=false;
		boolean missFlag=true;	

		//if SD DCIM not exists, create folder
		if(sdDcimExists()){
			//if project folder not exists, create folder
			if(!sdMadvMiniExists()){
				createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");  
			}
		}else{
			createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM");
			createFolder(galleryState2.title+"/Android/data/com.fenrotor.mini/DCIM/Madv Mini");
		}
		//No frame Selected
		if(galleryState2.frameIdsC.size()==0){
			missFlag=true;
		}
		//Copy all frames
		else{
			for(int i=0;i<galleryState2.frameIdsC.size();i++){
				logMessage("Move:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
				//5.Exit the process
				if(galleryState2.recording){
					logMessage("Move canceled.",3);
					//if a frame copied
					if(galleryState2.muted){
						//Media Scan all the frames in the copy-destination directory
						modeMain.scanMediaFiles();
					}
					if(modeMain.getModeIndex()==1040){
						sendUiMessage(20487);
						return;
					}
					else{
						sendUiMessage(20493);
						return;
					}
				}
				//6.Check space available
				long remainingSpace=0;
				long frameSize=galleryState2.settings.getFileSize(galleryState2.frameIdsC.get(i));
				logMessage("FileSize: "+frameSize,3);
				//if thumbnail copy
				if(galleryState.options.frames.getFrameType(galleryState2.frameIdsC.get(i))==1){
					//plus thumbnail size
					String filepathStr=galleryState2.settings.getThumbnailPath(galleryState2.frameIdsC.get(i));
					try{
						long tempA=new File(filepathStr).length();
						frameSize+=tempA;
						logMessage("FileSize + thm: "+frameSize,3);
					}catch (Exception e){
						e.printStackTrace();
						logMessage("FileSize + thm: Exception",3);
					}
				}
				// Free space is checked on the SD-card path held in title, the destination of this
				// move.
				remainingSpace=Logger.getAvailableSize(galleryState2.title, -1);
				if(remainingSpace==-1){
					logMessage("dlAvailableSize error",3);
					galleryState2.recording=true;
				}else if(remainingSpace<frameSize || remainingSpace<52428800L){
					// the file must fit and at least 50 MB must be free
					logMessage("Not enough storage space on SDCard memory: "+remainingSpace,3);
					missFlag=false;
				}else{
					logMessage("Moving file",3);
					boolean reCalculate=false;
					if(galleryState2.countA>=galleryState2.settings.getItemCount()-1){						
						reCalculate=true;
						galleryState2.countA--;
					}
					//move the file to the SD card
					boolean copyFlag=moveFileToSdCard(galleryState2.frameIdsC.get(i));
					if(copyFlag){
						logMessage("Move file success:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
						// The phone copy is removed through the media helper only after the SD
						// copy succeeded, so a failed copy keeps the source.
						FileUtil.deleteMediaFile(
								galleryState2.settings.getFilePath(galleryState2.frameIdsC.get(i)), context);
						logMessage("Delete file", 3);
						// Add new file in Database
			    		String targetString=galleryState.options.sdCardPath+
			    				"/Android/data/com.fenrotor.mini/DCIM/Madv Mini/";
						galleryState.displayInfo.addFileRecord(
								galleryState2.settings.getGroupId(galleryState2.frameIdsC.get(i)),
								galleryState2.settings.getItemIndex(galleryState2.frameIdsC.get(i)),
								true,targetString);
						//A frame is copied
						galleryState2.muted=true;
						logMessage("DB added", 3);
					}
					else
					{
						logMessage("Move file fail:"+galleryState2.settings.getFileName(galleryState2.frameIdsC.get(i)),3);
						if(reCalculate)
						{
							//Re add the file back to memory calculation
							galleryState2.countA++;
						}
					}
				}
			}// End of copy ALL frames
		}

		//1.call the scanFile
		if(galleryState2.muted){
			//Media Scan all the files in the copy-destination directory
			modeMain.scanMediaFiles();
		}
		//2.After the process is done,dismiss the popup
		//3.After the process is done,dismiss the busy image
		//4.Display information message
		if(missFlag==false)
		{
			logMessage("All move done, success:"+missFlag,3);
			if(modeMain.getModeIndex()==1040){
				sendUiMessage(20488);
			}
			else
			{
				sendUiMessage(20494);
			}	
		}
		else{
			logMessage("All move done, success:"+missFlag,3);
			if(modeMain.getModeIndex()==1040){
				sendUiMessage(20487);
			}
			else{
				sendUiMessage(20493);
			}
		}
	}
	
	protected java.util.List<SortableItem> getShareTargets(int libraryMode){
		java.util.List<SortableItem> msgBoxList=new ArrayList<SortableItem>();
		//get support share apps to list
		List<ApplicationInfo> packages=getPackageManager().getInstalledApplications(0);
		boolean bAddSina=false;
		for(ApplicationInfo packageInfo:packages)
		{
			if(packageInfo.packageName.equals("com.sina.weibo"))
			{
				bAddSina=true;
			}
			if(packageInfo.packageName.equals("com.tencent.mm"))
			{		
			}
		}	
		//Add menu item for common targets
		
		//only mode 3 can select sina share
		if(libraryMode==3)
		{
			msgBoxList.add(new SortableItem(0,bAddSina));
		}else{
			msgBoxList.add(new SortableItem(0,false));
		}
		msgBoxList.add(new SortableItem(1,false));
		msgBoxList.add(new SortableItem(2,false));
		msgBoxList.add(new SortableItem(3,true));

		// The order comes from SortableItem's own comparison, not from the order the items were
		// added.
		Collections.sort(msgBoxList);
		return msgBoxList;
	}

	//use to retrieve uri. create a cursor with changed
	private Cursor findMediaCursor(String filepath){
		//find file path with cursor
		final String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID};

		Uri images = null;

		images = MediaStore.Files.getContentUri("external");
		logMessage("CURSOR TEST changeCursor: " + images.toString(), 3);

		// The path is bound as a LIKE pattern, so any % or _ in it acts as a wildcard.
		Cursor cursor = getContentResolver().query(images,
                projection,
                MediaStore.Files.FileColumns.DATA + " LIKE ?",
                new String[] { filepath },
                null);

		return cursor;
	}
	
	//change the file path into uri
	private Uri getMediaUriFromPath(String filepath){

		Cursor cursor=null;
		final String[] projection = new String[]{
				MediaStore.Files.FileColumns._ID};

		//uriの接頭辞
		Uri images = null;

		// 拡張子からファイルの種類を判定
		String extensionStr= FileUtil.getExtension(filepath);
		// ファイルを検索
		// ファイルの種類に応じたURIを取得
		if (extensionStr != null) {
			// Only the exact lowercase extensions "jpg" and "gif" use the image table. Every other
			// extension, and a null one, uses the video table.
			if (extensionStr.equals("jpg") || extensionStr.equals("gif")) {
				//イメージ用URI取得
				images = MediaStore.Images.Media.getContentUri("external");
								
				projection[0] = MediaStore.Images.ImageColumns._ID;

				cursor = getContentResolver().query(images,
                        projection,
                        MediaStore.Images.ImageColumns.DATA + " LIKE ?",
                        new String[] { filepath },
                        null);
			}else{
				//動画用URI取得
				images = MediaStore.Video.Media.getContentUri("external");

				projection[0] = MediaStore.Video.VideoColumns._ID;
				
				cursor = getContentResolver().query(images,
                        projection,
                        MediaStore.Video.VideoColumns.DATA + " LIKE ?",
                        new String[] { filepath },
                        null);
			}
		}else{
			//動画用URI取得
			images = MediaStore.Video.Media.getContentUri("external");

			projection[0] = MediaStore.Video.VideoColumns._ID;
			
			cursor = getContentResolver().query(images,
                    projection,
                    MediaStore.Video.VideoColumns.DATA + " LIKE ?",
                    new String[] { filepath },
                    null);
		}

		//check if the filepath can be queryed
		if(cursor.getCount()==0){
			images = MediaStore.Files.getContentUri("external");
			cursor.close();
			cursor = findMediaCursor(filepath);
		}
		
		cursor.moveToFirst();		
		// The column is looked up by name. projection[0] is the _ID column in every table used
		// here.
		int dataColumn = cursor.getColumnIndex(projection[0]);
		logMessage("columnIndex: "+dataColumn, 3);
		long imageId = cursor.getLong(dataColumn);

		cursor.close();

		logMessage("CURSOR TEST getUriFromPath: " + images.toString() + "/" + imageId, 3);
		// The result is the table URI plus the row id, for example id 42 in the image table gives
		// ".../images/media/42".
		return Uri.parse(images.toString() + "/" + imageId);
	}
	

	
	//parameter target
	//share source file path to each app
	protected void shareFiles(int target, ArrayList<File> files){
		int buildVersion = Build.VERSION.SDK_INT;

		//share data
		ShareParams params=new ShareParams();		
		params.filePaths=new ArrayList<String>();
		params.uris=new ArrayList<Uri>();

		params.filePaths.clear();
		params.uris.clear();

		//extended data
		params.extraFilePaths=new ArrayList<String>();
		params.extraUris=new ArrayList<Uri>();

		params.extraFilePaths.clear();
		params.extraUris.clear();

		//originatePkg
		params.originType=12288;

		//check the data: path->uri
		if(files.size()>1){
			params.dataType=4101;
			for(int i=0;i<files.size();i++){
				//filepath
				params.filePaths.add(files.get(i).getPath());
				//uri
				if(buildVersion >= 24){
					params.uris.add(getMediaUriFromPath(files.get(i).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(i)));
				}
			}
		}else{
			//is video
			if(galleryState2.settings.isVideo(galleryState2.frameIdsA.get(0))){
				params.dataType=4098;
				params.videoPath=files.get(0).getPath();
				//uri
				if(buildVersion >= 24){
					// For a video, the URI goes to extraUris and the path to videoPath. An image
					// uses uris and imagePath instead.
					params.extraUris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.extraUris.add(getMediaUriFromPath(files.get(0).getPath()));
				}

			}
			//is image
			else{
				params.dataType=4097;
				params.imagePath=files.get(0).getPath();
				//uri
				if(buildVersion >= 24){
					params.uris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(0)));
				}
			}
		}

		//get the share action by target parameter
		switch(target){
		case 0:
			params.action=8201;
			break;
		case 1:
			params.action=8197;
			break;
		case 2:
			params.action=8198;
			break;
		case 3:
			params.action=8204;
			break;
		case 20:
			params.action=8193;
			break;
		case 21:
			params.action=8192;
			break;
		case 22:
			params.action=8199;
			break;
		case 23:
			params.action=8200;
			break;
		case 24:
			params.action=8194;
			break;
		case 25:
			params.action=8202;
			break;
		case 26:
			params.action=8195;
			break;		
		// Any other target leaves action as ShareParams sets it.
		default:
		break;
		}
		requestSender.share(params,activity);
	}
	
	//parameter target
	//share source file path to each app
	protected void shareFilesSimple(int target, ArrayList<File> files){
		//share data
		int buildVersion = Build.VERSION.SDK_INT;
		ShareParams params=new ShareParams();		
		params.filePaths=new ArrayList<String>();
		params.uris=new ArrayList<Uri>();

		params.filePaths.clear();
		params.uris.clear();

		//originatePkg
		params.originType=12288;


		//check the data: path->uri
		if(files.size()>1){
			params.dataType=4101;
			for(int i=0;i<files.size();i++){
				//filepath
				params.filePaths.add(files.get(i).getPath());
				//uri
				if(buildVersion >= 24){
					params.uris.add(getMediaUriFromPath(files.get(i).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(i)));
				}
			}

		}else{
				// Here a single file is always shared as an image, whatever its type. Target 20
				// has no case in this method.
				params.dataType=4097;
				params.imagePath=files.get(0).getPath();
				//uri
				if(buildVersion >= 24){
					params.uris.add(getMediaUriFromPath(files.get(0).getPath()));
				} else {
					params.uris.add(Uri.fromFile(files.get(0)));
				}

		}

		//get the share action by target parameter
		switch(target){
		case 0:
			params.action=8201;
			break;
		case 1:
			params.action=8197;
			break;
		case 2:
			params.action=8198;
			break;
		case 3:
			params.action=8204;
			break;
		case 21:
			params.action=8192;
			break;
		case 22:
			params.action=8199;
			break;
		case 23:
			params.action=8200;
			break;	
		case 24:
			params.action=8194;
			break;
		case 25:
			params.action=8202;
			break;
		case 26:
			params.action=8195;
			break;	
		default:
		break;
		}
		requestSender.share(params,activity);
	}

    //optimize photo when blending
    protected int optimizePhotoBlending(int iItem){
        // ret stays 0 unless the exif copy fails. Every other failure returns its code at once.
        int ret = 0;	//0 normal. -1 input file error	-2 blending error -3 copy exif error -4 exiv2 error -5 Database Select Mode error
        long timeTest = System.currentTimeMillis();

        //get resource file path
        String filePath = galleryState2.settings.getFilePath(iItem);
        String newPath = null;
        // speed picks the storage root: 1 is phone storage, 2 is the SD-card path held in title.
        // Any other value returns -5.
        if(galleryState2.speed==1){
            newPath = StoragePaths.rootDir + "/Android/data/com.fenrotor.mini/files/";
        }else if(galleryState2.speed==2){
            newPath = galleryState2.title + "/Android/data/com.fenrotor.mini/files/";
        }else{
            logMessage("optimizePhotoBlending Database Select Mode error:" + filePath, 1);
            return -5;
        }

        //get exif destination
        String filePath_Processing = newPath+"optimizedPhoto.jpg";
        String filePath_exif = newPath+"optimizedPhoto_exif.jpg";

        // Goes on only when the work folder already existed and the source file exists. mkdirs()
        // returns true only when it has just created the folder, so a call that had to create it
        // returns -1 without blending.
        if(		new File(newPath).mkdirs() ||//目录不存在时创建目录并返回true,否则返回false
                !new File(filePath).exists() 	)//文件存在否
        {
            logMessage("optimizePhotoBlending input file error:" + filePath, 1);
            return -1;
        }

        //blend the whole image
        boolean result = MadvBlender.getInstance().imageBlenderWhole(filePath, filePath_Processing);
        logMessage("blending cost time:" + (System.currentTimeMillis() - timeTest), 3);
        // The timer is reset after each phase, so each log line shows only that phase's cost.
        timeTest = System.currentTimeMillis();
        if (false == result){
            logMessage("optimizePhotoBlending imageBlenderWhole error!", 0);
            return -2;
        }

        //call exiv2 to copy exif data for local gallery
        result = MadvExiv2.getInstance().copyExifDate(filePath,filePath_Processing);
        logMessage("Copy Exif cost time:" + (System.currentTimeMillis() - timeTest), 3);
        timeTest = System.currentTimeMillis();
        if(result){
            //2.4 add tag "Blending Optimized" in file
            try {
                ImageMetadata.writeMetadataBytes(filePath_Processing, filePath_exif, "BlendingOptimized".getBytes());
            } catch (IOException | org.apache.a.d_2 |org.apache.a.e_2 e) {
                //2.4.1 error
                e.printStackTrace();
                return -4;
            }
            // The size is read from the tagged file before it is renamed, so the database gets the
            // size of the file that ends up at the original path.
            long actualSize = new File(filePath_exif).length();
            //2.5 delete the original file
            new File(filePath).delete();
            //2.6 delete the blended file without the tag
            new File(filePath_Processing).delete();
            //2.8 move new file to replace old file in storage
            new File(filePath_exif).renameTo(new File(filePath));

            //2.9 update database
            int groupid = galleryState2.settings.getGroupId(iItem);
            int iteminid = galleryState2.settings.getItemIndex(iItem);
            galleryState.displayInfo.updateOptimized(groupid,iteminid,true);
            galleryState.displayInfo.updateFileSize(groupid,iteminid,actualSize);
            refreshStorageState();

        }else{
            logMessage("optimizePhotoBlending copyExifDate error!", 0);
            ret = -3;
        }

        return ret;
    }

	/**
	 * Pairs a frame with the button shown inside it.
	 */
	private class FrameButtonHolder {
		FrameLayout frameLayout = null;
		ImageButton imageButton = null;

		FrameButtonHolder(FrameLayout frameLayout, ImageButton imageButton) {
			this.frameLayout = frameLayout;
			this.imageButton = imageButton;
		}
	}

}
