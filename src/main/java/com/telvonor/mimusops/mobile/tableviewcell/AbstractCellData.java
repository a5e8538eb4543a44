/*
 * Describes one list row's data that the cell factories read and write: sphere type, keys, author
 * details, dates, media URL and counters. The factory-context classes pick a factory from the
 * sphere type and media, and each factory's setDataInterface reads these getters to fill its row
 * view.
 */
package com.telvonor.mimusops.mobile.tableviewcell;

import com.telvonor.mimusops.mobile.enumerates.SphereType;

// Interface containing method necessary for the creation of some  cell view
//classes to factorize code
public interface AbstractCellData {

    public  boolean isLikable() ;

    public void setLikable(boolean mLikable) ;

    public SphereType getSphereType() ;

    public void setSphereType(SphereType mType) ;

    public long getUserKey() ;

    public void setUserKey(long mUserKey) ;

    public String getIcon() ;

    public void setIcon(String mIcon) ;

    public String getDateCreate() ;

    public void setDateCreate(String mDateCreate)  ;

    /**
     * A string of whole seconds: the image cell parses it with Long.valueOf and multiplies by
     * 1000, so a non-numeric value throws there.
     */
    public String getDateEnd()  ;

    public void setDateEnd(String mDateEnd)  ;

    public String getMedia() ;

    public void setMedia(String mMedia) ;

    public long getSphereKey() ;

    public void setSphereKey(long mSphereKey) ;

    public String getPseudo()  ;

    public void setPseudo(String mPseudo) ;

    public String getDescription() ;

    public void setDescription(String mDescription)  ;

    public int getNumberComment()  ;

    public void setNumberComment(int mNumberComment)  ;

    public int getNumberLike()  ;

    public void setNumberLike(int mNumberLike);

    public int getNumberView()  ;

    public void setNumberView(int mNumberView)  ;

    public int getCommentNotRead() ;

    public void setCommentNotRead(int mCommentNotRead) ;

    public int getNumberRead() ;

    public void setNumberRead(int mNumberRead) ;

    /**
     * Returned as an int, and the image cell hides its time labels only when it is 1.
     */
    public int isCommentable() ;

    public void setCommentable(int mCommentable)  ;

    public int getSex() ;

    public void setSex(int mSex) ;

}
