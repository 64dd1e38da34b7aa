/*
 * Imports, stores, loads and deletes one square PNG avatar per profile in a private app folder.
 * Every path comes from file, which first requires the id to be in the profile registry and to
 * pass the id rule. importCopy reads a content URI into memory under the byte cap, downsamples it,
 * applies EXIF orientation and crops the centre to 512x512. write saves that bitmap atomically.
 * read decodes it back only while it still fits the output size, and remove deletes it along with
 * its .bak sibling.
 */
package app.ixvovia.next;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class ProfileImages {
    static File directory(Context context){
        File folder=new File(context.getFilesDir(),"profile_avatars");
        // Throws only when the folder is missing and cannot be created; an existing folder is
        // reused.
        if(!folder.isDirectory()&&!folder.mkdirs())throw new IllegalStateException("Avatar folder unavailable");
        return folder;
    }
    /**
     * Profiles.find is called for its exception, so an unknown id fails here before any path is
     * built.
     */
    static File file(Context context,String id){Profiles.find(context,id);return new File(directory(context),ProfileImagePolicy.filename(id));}
    static Bitmap read(Context context,String id){
        try{File source=file(context,id);
            // Opening through AtomicFile and closing at once lets it restore a backup left by an
            // interrupted write before the plain file is inspected.
            AtomicFile atomicFile=new AtomicFile(source);FileInputStream completedWrite=atomicFile.openRead();if(completedWrite!=null)completedWrite.close();
            if(!source.isFile()||source.length()>ProfileImagePolicy.MAX_BYTES)return null;
            // This first pass reads only header dimensions, so an oversized image is rejected
            // before any pixels are allocated.
            BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;BitmapFactory.decodeFile(source.getPath(),bounds);
            // A file that failed to decode (sides below 1) or that exceeds 512 on either side
            // yields null instead of a bitmap.
            if(bounds.outWidth>ProfileImagePolicy.OUTPUT_SIDE||bounds.outHeight>ProfileImagePolicy.OUTPUT_SIDE||bounds.outWidth<1||bounds.outHeight<1)return null;
            return BitmapFactory.decodeFile(source.getPath());
        }catch(Exception|OutOfMemoryError ignored){return null;}
    }
    static Bitmap importCopy(Context context,Uri uri)throws Exception{
        // Only content URIs are accepted; file and other schemes are refused before any stream
        // opens.
        if(uri==null||!"content".equals(uri.getScheme()))throw new IllegalArgumentException("Choose a device image");
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();InputStream input=context.getContentResolver().openInputStream(uri);
        if(input==null)throw new IOException("Image unavailable");
        // boundedSize runs before each chunk is buffered, so reading stops with
        // IllegalArgumentException once the total would pass 12 MiB.
        try{byte[] chunk=new byte[8_192];int read;while((read=input.read(chunk))!=-1){ProfileImagePolicy.boundedSize(buffer.size(),read);buffer.write(chunk,0,read);}}finally{if(input!=null)input.close();}
        byte[] data=buffer.toByteArray();BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(data,0,data.length,options);
        // If the bounds-only decode failed, outWidth and outHeight stay below 1 and sample throws.
        options.inSampleSize=ProfileImagePolicy.sample(options.outWidth,options.outHeight);options.inJustDecodeBounds=false;
        Bitmap source=BitmapFactory.decodeByteArray(data,0,data.length,options);
        if(source==null)throw new IOException("Image format unavailable");
        int orientation=ExifInterface.ORIENTATION_NORMAL;
        // If EXIF parsing throws, orientation stays ORIENTATION_NORMAL, so unreadable metadata
        // just skips rotation.
        try{orientation=new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(IOException ignored){}
        Matrix orientationTransform=new Matrix();
        switch(orientation){
            case ExifInterface.ORIENTATION_ROTATE_90:orientationTransform.setRotate(90);break;
            case ExifInterface.ORIENTATION_ROTATE_180:orientationTransform.setRotate(180);break;
            case ExifInterface.ORIENTATION_ROTATE_270:orientationTransform.setRotate(270);break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:orientationTransform.setScale(-1,1);break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:orientationTransform.setScale(1,-1);break;
            // Transpose and transverse combine a quarter turn with a horizontal mirror applied
            // after the rotation.
            case ExifInterface.ORIENTATION_TRANSPOSE:orientationTransform.setRotate(90);orientationTransform.postScale(-1,1);break;
            case ExifInterface.ORIENTATION_TRANSVERSE:orientationTransform.setRotate(270);orientationTransform.postScale(-1,1);break;
            default:break;
        }
        if(!orientationTransform.isIdentity()){
            Bitmap oriented=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),orientationTransform,true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was produced.
            if(oriented!=source)source.recycle();source=oriented;
        }
        Bitmap square=Bitmap.createBitmap(ProfileImagePolicy.OUTPUT_SIDE,ProfileImagePolicy.OUTPUT_SIDE,Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(square);Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Centre crop: for a 1000x750 image, side is 750, x is 125 and y is 0, so the middle
        // 750x750 square is scaled to 512x512.
        int side=Math.min(source.getWidth(),source.getHeight());int x=(source.getWidth()-side)/2,y=(source.getHeight()-side)/2;
        canvas.drawBitmap(source,new Rect(x,y,x+side,y+side),new Rect(0,0,ProfileImagePolicy.OUTPUT_SIDE,ProfileImagePolicy.OUTPUT_SIDE),paint);
        // Once drawn, the decoded source is released; the caller owns the returned square.
        source.recycle();return square;
    }
    static void write(Context context,String id,Bitmap bitmap)throws Exception{
        AtomicFile output=new AtomicFile(file(context,id));FileOutputStream stream=null;
        // If compress returns false, the write is aborted through the same failure path as an
        // exception.
        try{stream=output.startWrite();if(!bitmap.compress(Bitmap.CompressFormat.PNG,100,stream))throw new IOException("Could not encode image");
            // On any failure, failWrite discards the temporary output so the previous avatar stays
            // in place, and the error is rethrown.
            output.finishWrite(stream);}catch(Throwable error){if(stream!=null)output.failWrite(stream);throw error;}
    }
    /**
     * A missing image counts as success; the .bak sibling is then deleted regardless of whether it
     * exists.
     */
    static void remove(Context context,String id)throws Exception{File image=file(context,id);if(image.exists()&&!image.delete())throw new IOException("Could not remove image");new File(image.getPath()+".bak").delete();}
}
