/*
 * Contract for forum list entries, giving the content, author, avatar, owner id and creation date
 * that the adapter binds.
 */
package com.telvonor.mimusops.mobile.forum;

public interface FullSphereRowItem {

    // Getters & setters
    public void set_content(String content);
    public String get_content();
    public  long get_id();
   /**
    * The adapter parses this with the server date pattern, falling back to yyyy-MM-dd.
    */
   public  String get_date_create();
    public void set_date_create(String date);
    public String get_pseudo();
    public void set_pseudo(String pseudo);
    public  int get_sexe();
    public void  set_sexe(int sexe);
    public long get_owner();
    public void set_owner(long owner);
	public String get_avatar_url();
	public void set_avatar_url(String url);
    public int getType();


}
