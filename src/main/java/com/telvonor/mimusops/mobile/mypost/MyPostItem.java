/*
 * Holds the data of one post row: text, dates, media, counters, sphere and owner keys. Two sets of
 * accessors reach the same fields. Besides the snake_case ones, setDescription, setNumberLike and
 * setCommentable write _content, _time_count and _open_state. Some other accessors keep no state:
 * their setters do nothing and their getters return fixed values. MyAdapter reads the snake_case
 * getters plus getDescription to fill a row.
 */
package com.telvonor.mimusops.mobile.mypost;

import com.telvonor.mimusops.mobile.enumerates.SphereType;
import com.telvonor.mimusops.mobile.tableviewcell.AbstractCellData;

public class MyPostItem implements AbstractCellData
{
	// message
	private String						_content;
	private String						_date_create;
	private String						_date_end;
	private String						_city;
	
	// media
	private String						_media;
	private String						_mime;

	private int							_comment_count;
	private int							_comment_not_read;
	private int							_view_count;
	/**
	 * Also read and written as the "like" number through getNumberLike and setNumberLike.
	 */
	private int							_time_count;
	/**
	 * MyAdapter hides the comment counters when this is 1 and shows them for any other value.
	 */
	private int							_open_state;

	// concerned Sphere
	private SphereType					_sphereType;
	private long						_sphere_key;

	// owner
	private long						_user_key;

	/**
	 * Arguments come in a different order from the fields. _city is not among them and stays null
	 * until set_city.
	 */
	public MyPostItem (
			String content, String date_create, String date_end, int comment_count, int comment_not_read, SphereType sphereType, long sphere_key, long user_key, int view_count, String media,
			String mime, int time_count, int open_state)
	{
		this._content = content;
		this._date_create = date_create;
		this._sphereType = sphereType;
		this._comment_count = comment_count;
		this._sphere_key = sphere_key;
		this._user_key = user_key;
		this._date_end = date_end;
		this._comment_not_read = comment_not_read;
		this._view_count = view_count;
		this._media = media;
		this._mime = mime;
		this._time_count = time_count;
		this._open_state = open_state;
	}

	public int get_time_count ()
	{
		return _time_count;
	}

	public void set_time_count (int _time_count)
	{
		this._time_count = _time_count;
	}

	public String get_date_end ()
	{
		return _date_end;
	}

	public void set_date_end (String _date_end)
	{
		this._date_end = _date_end;
	}

	public int get_comment_not_read ()
	{
		return _comment_not_read;
	}

	public void set_comment_not_read (int _comment_not_read)
	{
		this._comment_not_read = _comment_not_read;
	}

	public int get_view_count ()
	{
		return _view_count;
	}

	public void set_view_count (int _view_count)
	{
		this._view_count = _view_count;
	}

	/**
	 * False for null, blank or the literal text "null": "  " and "null" both give false, "a.jpg"
	 * gives true.
	 */
	public boolean mediaExists ()
	{
		return _media != null && _media.trim().length() > 0 && !_media.equals("null");
	}

	public int get_open_state ()
	{
		return _open_state;
	}

	public void set_open_state (int _open_state)
	{
		this._open_state = _open_state;
	}

	public String get_mime ()
	{
		return _mime;
	}

	public void set_mime (String _mime)
	{
		this._mime = _mime;
	}

	public String get_media ()
	{
		return _media;
	}

	public void set_media (String _media)
	{
		this._media = _media;
	}

	public long get_user_key ()
	{
		return _user_key;
	}

	public void set_user_key (long _user_key)
	{
		this._user_key = _user_key;
	}

	public long get_sphere_key ()
	{
		return _sphere_key;
	}

	public void set_sphere_key (long _sphere_key)
	{
		this._sphere_key = _sphere_key;
	}

	public int get_comment_count ()
	{
		return _comment_count;
	}

	public void set_comment_count (int _comment_count)
	{
		this._comment_count = _comment_count;
	}

	public String get_content ()
	{
		return _content;
	}

	public void set_content (String _content)
	{
		this._content = _content;
	}

	public String get_date_create ()
	{
		return _date_create;
	}

	public void set_date_create (String _date_create)
	{
		this._date_create = _date_create;
	}

	public SphereType get_sphereType ()
	{
		return _sphereType;
	}

	public void set_sphereType (SphereType _sphereType)
	{
		this._sphereType = _sphereType;
	}

	public String get_city ()
	{
		return _city;
	}

	public void set_city (String _city)
	{
		this._city = _city;
	}

	@Override
	public String toString ()
	{
		return "MyPostItem [_content=" + _content + ", _date_create=" + _date_create + ", _date_end=" + _date_end + ", _city=" + _city + ", _media=" + _media + ", _mime=" + _mime
				+ ", _comment_count=" + _comment_count + ", _comment_not_read=" + _comment_not_read + ", _view_count=" + _view_count + ", _time_count=" + _time_count + ", _open_state="
				+ _open_state + ", _sphereType=" + _sphereType + ", _sphere_key=" + _sphere_key + ", _user_key=" + _user_key + "]";
	}


	/**
	 * Keeps nothing, so getPseudo stays null whatever is passed.
	 */
	public void setPseudo(String pseudo) {
		
	}

	/**
	 * Writes _content, the same field set_content and get_content use.
	 */
	public void setDescription(String description) {
		_content = description;
		
	}

	/**
	 * Keeps nothing; getIcon always returns null.
	 */
	public void setIcon(String url) {
		
	}

	public void setMedia(String url) {
		_media = url;
	}

	public void setNumberComment(int comment) {
		this._comment_count = comment;
	}

	public void setNumberView(int view) {
		this._view_count = view;
	}

	/**
	 * Keeps nothing; getNumberRead always returns 0.
	 */
	public void setNumberRead(int read) {
		
	}

	/**
	 * Stores into _time_count, so get_time_count reads back the same value.
	 */
	public void setNumberLike(int like) {
		_time_count = like;
	}

	/**
	 * Keeps nothing; isLikable always returns false.
	 */
	public void setLikable(boolean like) {
		
	}

	public void setSphereKey(long sphereKey) {
		this._sphere_key = sphereKey;
	}

	public void setUserKey(long userKey) {
		this._user_key = userKey;
	}

	public void setSphereType(SphereType sphereType) {
		this._sphereType = sphereType;
	}

	public void setCommentNotRead(int notRead) {
		this._comment_not_read = notRead;
	}

	public void setDateCreate(String date) {
		this._date_create = date;
	}

	public void setDateEnd(String date) {
		this._date_end = date;
		
	}

	/**
	 * Stores into _open_state, where 1 hides the comment counters in MyAdapter.
	 */
	public void setCommentable(int isCommentable) {
		_open_state = isCommentable;
		
	}

	public String getPseudo() {
		return null;
	}

	public String getDescription() {
		return this._content;
	}

	public String getIcon() {
		return null;
	}

	public String getMedia() {
		return this._media;
	}

	public int getNumberComment() {
		return _comment_count;
	}

	public int getNumberView() {
		return _view_count;
	}

	public int getNumberRead() {
		return 0;
	}

	public int getNumberLike() {
		return _time_count;
	}

	public boolean isLikable() {
		return false;
	}

	public long getSphereKey() {
		return this._sphere_key;
	}

	public long getUserKey() {
		return this._user_key;
	}

	public SphereType getSphereType() {
		return _sphereType;
	}

	public int getCommentNotRead() {
		return _comment_not_read;
	}

	public String getDateCreate() {
		return _date_create;
	}

	public String getDateEnd() {
		return _date_end;
	}

	/**
	 * Returns the raw open state as an int, not a boolean.
	 */
	public int isCommentable() {
		return _open_state;
	}

	/**
	 * Keeps nothing; getSex always returns -1.
	 */
	public void setSex(int sex) {
		
	}

	public int getSex() {
		return -1;
	}

}
