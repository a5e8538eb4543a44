// Stand-in for the app's backend web service, used by the start command and the tests on this
// machine: the in-memory data it holds (accounts, spheres, comments, follows, uploaded media and
// the requests received). Every method locks the store, as the server does while it answers.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Store {

	public static class User {
		public long pk;
		public String pseudo;
		public String email;
		/** Upper-case hex SHA-256 of the password given at account creation. */
		public String passwordHash;
		/** yyyy-MM-dd */
		public String birthday;
		public int sexe;
		public int type;
		public int level;
		public String description = "";
		public boolean isPrivate;
		/** Media keys, null when none. */
		public String avatarKey;
		public String bannerKey;
		public String gcmKey;
		/** Disabled SphereDataType codes. */
		public final Set<Long> disabledNotif = new TreeSet<Long>();
	}

	public static class Sphere {
		public long pk;
		public long owner;
		public int type;
		public int scope;
		public int life;
		public int openState;
		public String shortContent;
		public String fullContent;
		/** Media key, null when none. */
		public String mediaKey;
		public double latitude;
		public double longitude;
		/** Milliseconds since the epoch. */
		public long created;
		public long end;
		public int sphereDataType = -1;
		public String marque = "";
		public final Set<Long> likes = new TreeSet<Long>();
		public int views;
		/** Number of comments the owner has seen. */
		public int commentsReadByOwner;
	}

	public static class Comment {
		public long pk;
		public long owner;
		public long sphere;
		public String content;
		public long created;
	}

	public static class Follow {
		public long follower;
		public long followed;
		public boolean accepted;
	}

	public static class Media {
		public String key;
		/** Relative path under the files host, e.g. media/3.jpg */
		public String path;
		public String fileName;
		public String contentType;
		public byte[] bytes;
	}

	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<Long, Sphere> spheres = new LinkedHashMap<Long, Sphere>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Follow> follows = new ArrayList<Follow>();
	final Map<String, Media> media = new LinkedHashMap<String, Media>();
	final List<String[]> requests = new ArrayList<String[]>();
	long nextUser = 1, nextSphere = 1, nextComment = 1, nextMedia = 1;

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	public synchronized User user(long pk) {
		return users.get(pk);
	}

	public synchronized User userByEmail(String email) {
		for (User u : users.values())
			if (u.email.equalsIgnoreCase(email))
				return u;
		return null;
	}

	public synchronized User userByPseudo(String pseudo) {
		for (User u : users.values())
			if (u.pseudo.equalsIgnoreCase(pseudo))
				return u;
		return null;
	}

	public synchronized List<Sphere> spheres() {
		return new ArrayList<Sphere>(spheres.values());
	}

	public synchronized Sphere sphere(long pk) {
		return spheres.get(pk);
	}

	/** All comments, in creation order. */
	public synchronized List<Comment> comments() {
		return new ArrayList<Comment>(comments);
	}

	public synchronized List<Comment> comments(long sphere) {
		List<Comment> result = new ArrayList<Comment>();
		for (Comment c : comments)
			if (c.sphere == sphere)
				result.add(c);
		return result;
	}

	public synchronized List<Follow> follows() {
		return new ArrayList<Follow>(follows);
	}

	public synchronized Follow follow(long follower, long followed) {
		for (Follow f : follows)
			if (f.follower == follower && f.followed == followed)
				return f;
		return null;
	}

	public synchronized List<Media> media() {
		return new ArrayList<Media>(media.values());
	}

	public synchronized Media media(String key) {
		return key == null ? null : media.get(key);
	}

	public synchronized Media mediaByPath(String path) {
		for (Media m : media.values())
			if (m.path.equals(path))
				return m;
		return null;
	}

	/** Each request received, as {action, data}; an upload is {"400", file name}. */
	public synchronized List<String[]> requests() {
		return new ArrayList<String[]>(requests);
	}

	public synchronized int followerCount(long user) {
		int n = 0;
		for (Follow f : follows)
			if (f.followed == user && f.accepted)
				n++;
		return n;
	}
}
