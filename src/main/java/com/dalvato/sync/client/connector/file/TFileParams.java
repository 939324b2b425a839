/*
 * Carries the settings of a file connector and classifies media by file extension. The TYPE_
 * constants are bit flags, so a media type can combine photo, video and music. getExtensions turns
 * such a mask into the list of matching extensions, and getFileType goes the other way, from a
 * file name to one flag. getMediaUri gives the media store collection for a single photo or video
 * type.
 */
package com.dalvato.sync.client.connector.file;

import android.net.Uri;
import android.provider.MediaStore;

import com.dalvato.sync.client.connector.TConnectorParameters;

/**
 * Class Needed parameters for file connector
 */
public class TFileParams extends TConnectorParameters
{
   /**
    * Type of file
    **/
   public static final int TYPE_UNKNOWN  = -1;
   /**
    * Number of flag bits: TYPE_ALL is (1<<3)-1 = 7, the photo, video and music bits together.
    */
   public static final int TYPE_COUNT    = 3;
   public static final int TYPE_NONE     = 0;
   public static final int TYPE_MUSIC    = 1<<0;
   public static final int TYPE_VIDEO    = 1<<1;
   public static final int TYPE_PHOTO    = 1<<2;
   public static final int TYPE_ALL      = (1<<TYPE_COUNT)-1;


   /**
    * Events handler of file transfer
    **/
   public IUploadEvent EventHandler;


   /**
    * Device Application Context
    **/
   public Object Context;


   /**
    * Database name
    **/
   public String DatabaseName;
   

   /**
    * Size max of upload (bytes)
    **/
   public long SizeMax;

   
   /**
    * Total size max for multi-uploads (bytes)
    **/
   public long TotalSizeMax;

   
   /**
    * Type of file to backup
    **/
   public int MediaType;
   
   
   /**
    * List of file Ids to be uploaded
    **/
   public TFileId[] ItemIds;
   
   
   /**
    * File export path
    **/
   public String DirectoryName;
   
   
   /**
    * Folder GUID
    **/
   public String FolderGuid;
   
   
   /**
    * Constructor
    *
    * @param a_Type type of files (TYPE_xxx flags)
    * @param a_Handler events handler of the transfer
    **/
   public TFileParams(Object a_Context, String a_DbName, int a_Type, TFileId[] a_ItemIds, IUploadEvent a_Handler)
   {
      // The cast throws unless a_Context is a Context or null; the same object is also kept
      // untyped in the Context field.
      super((android.content.Context) a_Context);

      Context = a_Context;

      DatabaseName = a_DbName;

      ItemIds = a_ItemIds;
      
      EventHandler = a_Handler;
      
      MediaType = a_Type;

      SizeMax = 0;
   }
   
   
   /**
    * Constructor
    *
    * @param a_Context
    * @param a_DbName
    * @param a_FolderGuid
    * @param a_DirectoryName
    */
   public TFileParams(Object a_Context, String a_DbName, String a_FolderGuid, String a_DirectoryName)
   {
      // This constructor does not set MediaType, so it stays TYPE_NONE and getExt returns null;
      // ItemIds and EventHandler stay null.
      super((android.content.Context) a_Context);

      Context = a_Context;

      DatabaseName = a_DbName;
      
      FolderGuid = a_FolderGuid;
      
      DirectoryName = a_DirectoryName;
      
      SizeMax = 0;
   }
   
   
   public String[] getExt()
   {
      return getExtensions(MediaType);
   }
   
   
   /**
    * Appends extension groups in a fixed order: photo, then video, then music, each copied into a
    * new array after the earlier ones. Example: TYPE_PHOTO|TYPE_MUSIC = 5 gives the 5 photo
    * extensions followed by the 2 music ones, 7 in all. TYPE_NONE gives null rather than an empty
    * array, while TYPE_UNKNOWN (-1) has every bit set and gives all 15.
    */
   public static String[] getExtensions(int a_MediaType)
   {
      String[] oExt = null;
      
      int i;
      
      if( (a_MediaType & TYPE_PHOTO) > 0 )
         oExt = getExtPhoto();
      
      if( (a_MediaType & TYPE_VIDEO) > 0 )
      {
         if( oExt != null )
         {
            String[] added, previous;
            
            added = getExtVideo();
            
            previous = oExt;
            
            oExt = new String[ previous.length+added.length ];
            
            // An index below previous.length copies from the earlier list, and a higher index uses
            // i-previous.length to walk the added list. For example, after 5 photo entries, i=5
            // takes added[0].
            for( i = 0; i < oExt.length; i++ )
            {
               if( i < previous.length )
                  oExt[i] = previous[i];
               else
                  oExt[i] = added[ i-previous.length ];
            }
         }
         else
            oExt = getExtVideo();
      }
      
      if( (a_MediaType & TYPE_MUSIC) > 0 )
      {
         if( oExt != null )
         {
            String[] added, previous;
            
            added = getExtMusic();
         
            previous = oExt;            
            
            oExt = new String[ previous.length+added.length ];
            
            for( i = 0; i < oExt.length; i++ )
            {
               if( i < previous.length )
                  oExt[i] = previous[i];
               else
                  oExt[i] = added[ i-previous.length ];
            }            
         }
         else
            oExt = getExtMusic();
      }
      return oExt;
   }

   
   public static Uri getMediaUri(int a_MediaType)
   {
      Uri oContentUri = null;
      
      // Compares for equality rather than testing bits, so TYPE_MUSIC or a combined mask such as
      // TYPE_ALL gives null.
      if( a_MediaType == TFileParams.TYPE_PHOTO )
         oContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      else
      if( a_MediaType == TFileParams.TYPE_VIDEO )
         oContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
      
      return oContentUri;
   }
   
   
   public static String[] getExtPhoto() 
   {      
      String[] ext = { "jpg", "jpeg", "gif", "bmp", "png" };
      
      return ext;
   }
   
   
   public static String[] getExtVideo() 
   {      
      String[] ext = { "3gp", "3gpp", "mp4", "rv", "avi", "mpeg", "mpg", "wmv" };
      
      return ext;
   }
   
   
   public static String[] getExtMusic()
   {
      String[] ext = { "mp3", "ogg" };
      
      return ext;
   }
   
   
   /**
    * Returns -1 (equal to TYPE_UNKNOWN) for a null name, a name with no dot, or an extension found
    * in no list. The groups are tried in the order photo, video, music, and the search stops at
    * the first match.
    */
   public static int getFileType(String a_FileName)
   {
      int r = -1, i;
      
      String[] ePHOTO, eVIDEO, eMUSIC;
      
      String ext;
      
      boolean found = false;
      
      // get supported extensions
      ePHOTO = getExtPhoto();
      eVIDEO = getExtVideo();
      eMUSIC = getExtMusic();
      
      if( a_FileName != null )
      {
         // get file extension
         i = a_FileName.lastIndexOf('.');
         
         if( i > -1 )
         {
            // Only the text after the last dot counts, and case is ignored. For example,
            // "clip.backup.MP4" gives "MP4", which matches the video list and yields TYPE_VIDEO; a
            // name ending in a dot matches nothing.
            ext = a_FileName.substring(i+1);         

            // PHOTO extension ?         
            for( i = 0; i < ePHOTO.length; i++ )
            {
               if( ext.equalsIgnoreCase(ePHOTO[i]) )
               {
                  r = TFileParams.TYPE_PHOTO;
                  
                  found = true;
                  
                  break;
               }
            }
            
            // VIDEO extension ?
            if( found == false )
            {
               for( i = 0; i < eVIDEO.length; i++ )
               {
                  if( ext.equalsIgnoreCase(eVIDEO[i]) )
                  {
                     r = TFileParams.TYPE_VIDEO;
                     
                     found = true;
                     
                     break;
                  }
               }
            }
            
            // MUSIC extension ?
            if( found == false )
            {
               for( i = 0; i < eMUSIC.length; i++ )
               {
                  if( ext.equalsIgnoreCase(eMUSIC[i]) )
                  {
                     r = TFileParams.TYPE_MUSIC;
                     
                     break;
                  }
               }
            }            
         }
      }
      
      return r;      
   }
}
