/*
 * Models one cluster row: a MyPostItem plus the author's pseudo, a liked flag, an avatar URL and a
 * sex code. The overridden MyPostItem accessors for pseudo, icon, likable and sex read and write
 * these same four fields, so the underscore getters and setters and the overridden ones are two
 * views of one state. The shorter constructor leaves all four at Java defaults: null strings,
 * false and 0.
 */
package com.telvonor.mimusops.mobile.clusterdisplayer;

import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.mypost.MyPostItem;

/**
 * 
 * Model  of data for cluster adapter elements
 * 
 */
public class ItemCluster extends MyPostItem
{
    /********************************************************************************************************/

    /********************************************************************************************************/
    /**
     * cluster item properties
     */
    private     String          _avatar_url ;
    private     String          _pseudo     ;
    private     boolean         _liked      ;

    private     int             _sexe       ;
    /********************************************************************************************************/

    public ItemCluster(String content, String date_create, String date_end, int comment_count,
            int comment_not_read, SphereType sphereType, long sphere_key, long user_key, int view_count,
            String media, String mime, int time_count, int open_state ,
            String pseudo, boolean liked , String avatar_url, int sex)
    {
        // The post fields go to MyPostItem first, and the four author fields are set after it.
        super(content, date_create, date_end, comment_count, comment_not_read, sphereType, sphere_key,
                user_key, view_count, media, mime, time_count, open_state);

        this._pseudo     = pseudo       ;
        this._liked      = liked        ;
        this._avatar_url = avatar_url   ;
        this._sexe       = sex          ;
    }

    /**
     * Author fields stay at their defaults until one of either family of setters fills them.
     */
    public ItemCluster(String content, String date_create, String date_end, int comment_count,
            int comment_not_read, SphereType sphere_type, long sphere_key, long user_key, int view_count,
            String url, String mime, int time_count, int open_state) {
        super(content, date_create, date_end, comment_count, comment_not_read, sphere_type, sphere_key,
                user_key, view_count, url, mime, time_count, open_state);
    }

    /*******************************************************************************************************/
    /**
     * cluster item getter/setter
     */
    public String get_avatar_url()
    {
        return _avatar_url;
    }

    public void set_avatar_url(String _avatar_url)
    {
        this._avatar_url = _avatar_url;
    }

    /**
     * Reads the same flag as isLikable.
     */
    public boolean is_liked()
    {
        return this._liked;
    }


    /**
     * @param _liked the _liked to set
     */
    public void set_liked(boolean _liked)
    {
        this._liked = _liked;
    }

    /**
     * @return the _pseudo
     */
    public String get_pseudo()
    {
        return _pseudo;
    }

    /**
     * @param _pseudo the _pseudo to set
     */
    public void set_pseudo(String _pseudo)
    {
        this._pseudo = _pseudo;
    }
    /*******************************************************************************************************/

    @Override
    public String getPseudo()
    {
        return this._pseudo;
    }

    @Override
    public void setPseudo(String pseudo)
    {
        this._pseudo = pseudo;
    }

    /**
     * Returns the avatar URL, so setIcon and set_avatar_url change the same value.
     */
    @Override
    public String getIcon()
    {
        return this._avatar_url;
    }

    @Override
    public void setIcon(String url)
    {
        this._avatar_url = url;
    }

    /**
     * Returns the liked flag itself, so it is true exactly when is_liked is true.
     */
    @Override
    public boolean isLikable()
    {
        return _liked;
    }

    @Override
    public void setLikable(boolean like)
    {
        this._liked = like;
    }

    /**
     * Stored as given, with no range check.
     */
    @Override
    public void setSex(int sex)
    {
        this._sexe = sex;
    }

    @Override
    public int getSex()
    {
        return this._sexe;
    }


    /**
     * Leaves out _sexe and adds the parent's text at the end.
     */
    @Override
    public String toString()
    {
        return "ItemCluster{" +
                "_avatar_url='" + _avatar_url + '\'' +
                ", _pseudo='" + _pseudo + '\'' +
                ", _liked=" + _liked + ", "+super.toString()+"}";
    }
}
