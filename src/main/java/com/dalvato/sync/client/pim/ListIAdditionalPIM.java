/*
 * Holds an ordered list of IAdditionalPIM handlers and forwards each contact operation to them in
 * insertion order. init hands a Context only to the handlers already added, so handlers should be
 * added first. The field-array methods pass one write position through the handlers, each starting
 * where the previous one stopped. The per-field methods countValues, getStringArray and
 * setStringArray reach only handlers whose getType equals the requested field, while load, save
 * and delete go to every handler with the same arguments.
 */
package com.dalvato.sync.client.pim;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class ListIAdditionalPIM {
    private static final String TAG = "ListIAdditionalPIM - ";

    /**
     * Created in the constructor; its order is the order in which every forwarding method calls
     * the handlers.
     */
    private ArrayList<IAdditionalPIM> mListIAdditionalPIM;
    /**
     * Set by init and passed to each handler's init; nothing else here reads it.
     */
    private Context mContext;

    public ListIAdditionalPIM(){
        mListIAdditionalPIM = new ArrayList<IAdditionalPIM>();

    }


    /**
     * Empties the handler list only; mContext stays set, and removed handlers get no call.
     */
    public void clear(){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"clear : ");
        if(mListIAdditionalPIM!=null){
            mListIAdditionalPIM.clear();
        }
        else{
            if(AppConfig.DEBUG)Log.e("MOBILEBACKUP", TAG +"clear error mListIAdditionalPIM null");
        }
    }
    /**
     * Returns false and leaves the list unchanged for a null handler; otherwise returns the result
     * of ArrayList.add, which is true. Duplicates are kept, so a handler added twice is called
     * twice by every forwarding method.
     */
    public boolean add(IAdditionalPIM a_IAdditionalPIM){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"add : ");
        boolean lIsAdd = false;
        if(a_IAdditionalPIM!=null){
            if(mListIAdditionalPIM!=null){
                lIsAdd = mListIAdditionalPIM.add(a_IAdditionalPIM);
            }
            else{
                if(AppConfig.DEBUG)Log.e("MOBILEBACKUP", TAG +"add error mListIAdditionalPIM null");
            }
        }
        else{
            if(AppConfig.DEBUG)Log.e("MOBILEBACKUP", TAG +"add error paremeter null");
        }
        return lIsAdd;
    }
    /**
     * Removes the first handler equal to the argument, returning false when the argument is null
     * or not present.
     */
    public boolean remove(IAdditionalPIM a_IAdditionalPIM){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"remove : ");
        boolean lIsRemove = false;
        if(a_IAdditionalPIM!=null){
            if(mListIAdditionalPIM!=null){
                lIsRemove = mListIAdditionalPIM.remove(a_IAdditionalPIM);
            }
            else{
                if(AppConfig.DEBUG)Log.e("MOBILEBACKUP", TAG +"remove error mListIAdditionalPIM null");
            }
        }
        else{
            if(AppConfig.DEBUG)Log.e("MOBILEBACKUP", TAG +"remove error paremeter null");
        }
        return lIsRemove;
    }


    /**
     * Only handlers present at this moment are initialised; a handler added later never receives
     * the Context through this method.
     */
    public void init(Context a_Context){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"init : ");
        mContext = a_Context;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lAdditionPIMClass.init(mContext);
            }
        }
    }
    /**
     * Sums each handler's count, giving the number of array slots getSupportedFields will need:
     * handlers reporting 2 and 3 give 5. With no handlers the result is 0.
     */
    public int supportedFieldsCount(){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"supportedFieldsCount : ");
        int lISupFields = 0;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lISupFields+=lAdditionPIMClass.supportedFieldsCount();
            }
        }
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"supportedFieldsCount : " + "iSupFields " + lISupFields);
        return lISupFields;
    }

    /**
     * The position each handler returns becomes the start for the next handler, and the last one
     * is returned. Example: with a_Pos 10, a handler reporting two fields returns 12 and the next,
     * with three, returns 15. a_Fields must have room from a_Pos on, and supportedFieldsCount
     * gives that size.
     */
    public int  getSupportedFields(int[] a_Fields, int a_Pos){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"getFields : ");
        int lPos = a_Pos;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lPos=lAdditionPIMClass.getSupportedFields(a_Fields, lPos);
            }
        }
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"supportedFieldsCount : " + "pos " + lPos);
        return lPos;
    }

    /**
     * Same position threading as getSupportedFields, but through each handler's getFields; with no
     * handlers a_Pos is returned unchanged.
     */
    public int  getFields(int[] a_Fields, int a_Pos){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"getFields : ");
        int lPos = a_Pos;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lPos=lAdditionPIMClass.getFields(a_Fields, lPos);
            }
        }
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"supportedFieldsCount : " + "pos " + lPos);
        return lPos;
    }
    /**
     * Asks only handlers whose getType equals a_Field; if several match, the last one's count
     * replaces the earlier ones rather than adding to them, and 0 is returned when none match.
     */
    public int countValues(int a_Field){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"countValues : ");
        int lICountValues = 0;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                if(a_Field == lAdditionPIMClass.getType()) {
                    lICountValues=lAdditionPIMClass.countValues(a_Field);
                }
            }
        }
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"supportedFieldsCount : " + "icountValues " + lICountValues);
        return lICountValues;
    }
    /**
     * Forwards the raw contact id to every handler's load, whatever its type.
     */
    public void load(long a_RawContactId){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"load : " + "a_RawContactId " + a_RawContactId);
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lAdditionPIMClass.load(a_RawContactId);
            }
        }
    }
    /**
     * Every handler receives the same raw contact URI, UID and new-contact flag; the type is not
     * checked here.
     */
    public void save(Uri a_RawContactUri, String a_Uid, boolean a_NewContact){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"save : a_RawContactUri " + a_RawContactUri + " a_NewContact " + a_NewContact);
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                  lAdditionPIMClass.save(a_RawContactUri, a_Uid, a_NewContact);
            }
        }
    }
    public void delete(long a_RawContactID){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"delete : a_RawContactID " + a_RawContactID);
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                lAdditionPIMClass.delete(a_RawContactID);
            }
        }
    }

    /**
     * Returns the first matching handler's array, so later handlers of the same type are never
     * asked; returns null when none match or the list is empty.
     */
    public String[] getStringArray(int a_Field, int a_Index){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"getStringArray : a_Field " + a_Field);
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                if(a_Field == lAdditionPIMClass.getType()) {
                    return lAdditionPIMClass.getStringArray(a_Field, a_Index);
                }
            }
        }
        return null;
    }
    /**
     * Unlike getStringArray, this gives the values to every handler whose type matches. With debug
     * logging on, a_Values must not be null, because the log line calls toString on it.
     */
    public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"setStringArray : a_Field " + a_Field + "a_Index " + a_Index + "a_Attributes" + a_Attributes + "a_Values" +  a_Values.toString());
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                if(a_Field == lAdditionPIMClass.getType()) {
                    lAdditionPIMClass.setStringArray(a_Field, a_Index, a_Attributes, a_Values);
                }
            }
        }
     }

    /**
     * Starts from -1, so an empty list hashes to -1, and folds in each handler's hash with
     * BUtils.combineHash in list order.
     */
    @Override
    public int hashCode(){
        if(AppConfig.DEBUG)Log.d("MOBILEBACKUP", TAG +"hashCode");
        int hashcode = -1;
        if(mListIAdditionalPIM!=null && mListIAdditionalPIM.size()>0 ){
            Iterator<IAdditionalPIM> lIterator = mListIAdditionalPIM.iterator();
            while (lIterator.hasNext()) {
                IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM) lIterator.next();
                hashcode = BUtils.combineHash(hashcode, lAdditionPIMClass.hashCode());
            }
        }
        return hashcode;
    }

}
