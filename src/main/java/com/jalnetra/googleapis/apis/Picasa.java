package com.jalnetra.googleapis.apis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

/**
 * Client for the Picasa Web Albums JSON feeds. Every request path is relative to the root URL set
 * in Builder and adds alt=json so the JSON parser can map the response.
 */
public class Picasa extends AbstractGoogleJsonClient {
	public final static List<String> SCOPES = Arrays.asList("https://picasaweb.google.com/data/");

	public static class Builder extends AbstractGoogleJsonClient.Builder {

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
			// The root URL is the Picasa host and the service path is empty, so request paths
			// start at "data/...". The last argument turns off the parameter-consistency check in
			// the base builder.
			super(transport, jsonFactory, "https://picasaweb.google.com/", "", httpRequestInitializer, false);
		}

		@Override
		public Builder setApplicationName(String applicationName) {
			// The cast keeps the fluent chain typed as this Builder, so build() still returns a
			// Picasa.
			return (Builder) super.setApplicationName(applicationName);
		}
		@Override
		public Picasa build() {
			return new Picasa(this);
		}
	}

	protected Picasa(Builder builder) {
		super(builder);
	}

	public Photos photos() {
		return new Photos();
	}

	public Albums albums() {
		return new Albums();
	}

	public Media media() {
		return new Media();
	}

	/**
	 * Wraps a raw media response. The body stream can be read only once, so call only one of
	 * getBytes, getBitmap, saveTo or getStream per result.
	 */
	public static class MediaGetResult {
		private final HttpResponse response;

		public MediaGetResult(HttpResponse response) {
			super();
			this.response = response;
		}

		public byte[] getBytes() throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeTo(getStream(), out);
			return out.toByteArray();
		}

		public Bitmap getBitmap() throws IOException {
			byte[] bytes = getBytes();
			// BitmapFactory returns null when the bytes are not a decodable image; no exception is
			// thrown.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}

		public void saveTo(File file) throws IOException {
			writeTo(getStream(), new FileOutputStream(file));
		}

		public InputStream getStream() throws IOException {
			return response.getContent();
		}

		/**
		 * Copies in 16 KB chunks until read returns -1, then closes the output. The input stream
		 * is left open.
		 */
		private void writeTo(InputStream input, OutputStream output) throws IOException {
			byte[] buf = new byte[16384];
			int bytesRead = 0;
			while((bytesRead = input.read(buf, 0, buf.length)) != -1) {
				output.write(buf, 0, bytesRead);
			}
			output.close();
		}

	}

	public class Media {
		public Get get(String url) {
			return new Get(url);
		}

		public class Get {
			private final String url;

			public Get(String url) {
				this.url = url;
			}

			public MediaGetResult execute() throws IOException {
				// The URL is used as given, as an absolute media URL, rather than resolved against
				// the client root, and it goes through the client's request factory and its
				// initializer.
				return new MediaGetResult(getRequestFactory().buildGetRequest(new GenericUrl(url)).execute());
			}
		}
	}

	public static class PhotoThumbnail {
		@Key
		private String url;

		@Key
		private BigDecimal height, width;

		public String getUrl() {
			return url;
		}

		public int getWidth() {
			// toBigInteger drops any fraction (e.g. 120.7 becomes 120), and intValue keeps only
			// the low 32 bits. Throws if the width key was absent.
			return width.toBigInteger().intValue();
		}

		public int getHeight() {
			return height.toBigInteger().intValue();
		}

	}

	public static class PhotoContent {
		@Key
		private String url, medium;

		@Key
		private String type;

		@Key
		private BigDecimal height, width;

		public String getUrl() {
			return url;
		}

		public String getMedium() {
			return medium;
		}

		public boolean isVideo() {
			return "video".equals(medium);
		}

		public String getType() {
			return type;
		}

		public int getWidth() {
			return width.toBigInteger().intValue();
		}

		public int getHeight() {
			return height.toBigInteger().intValue();
		}

	}

	/**
	 * Maps the "media$group" object. The '$' in the keys matches the JSON names of the feed, which
	 * come from its XML namespace prefixes.
	 */
	public static class PhotoMediaGroup {
		@Key("media$content")
		private List<PhotoContent> contents;

		@Key("media$thumbnail")
		private List<PhotoThumbnail> thumbnails;

		@Key("media$title")
		private TString title;

		public List<PhotoContent> getContents() {
			return contents;
		}

		public List<PhotoThumbnail> getThumbnails() {
			return thumbnails;
		}

		public String getTitle() {
			// Throws if the feed has no media$title.
			return title.getValue();
		}
	}

	public static class Photo {

		@Key("gphoto$id")
		private TString id;
		public long getId() {
			// Feed ids are strings under "$t". Parsing throws NumberFormatException if the value
			// is not a decimal long.
			return id.getLongValue();
		}

		@Key("gphoto$albumid")
		private TString albumid;
		public long getAlbumId() {
			return albumid.getLongValue();
		}

		@Key("gphoto$timestamp")
		private TString timestamp;
		public long getTimestamp() {
			return timestamp.getLongValue();
		}

		@Key("media$group")
		private PhotoMediaGroup mediaGroup;

		public List<PhotoContent> getContents() {
			return mediaGroup.getContents();
		}

		public List<PhotoThumbnail> getThumbnails() {
			return mediaGroup.getThumbnails();
		}

		/**
		 * Returns the narrowest thumbnail. On equal widths the first one wins. Returns null when
		 * the list is empty.
		 */
		public PhotoThumbnail getMicroThumbnail() {
			PhotoThumbnail result = null;
			for(PhotoThumbnail test: getThumbnails()) {
				if(result == null || test.getWidth() < result.getWidth()) {
					result = test;
				}
			}
			return result;
		}

		/**
		 * Returns the widest thumbnail. On equal widths the first one wins. Returns null when the
		 * list is empty.
		 */
		public PhotoThumbnail getMacroThumbnail() {
			PhotoThumbnail result = null;
			for(PhotoThumbnail test: getThumbnails()) {
				if(result == null || test.getWidth() > result.getWidth()) {
					result = test;
				}
			}
			return result;
		}

		public PhotoContent getImageContent() {
			for(PhotoContent photoContent: getContents()) {
				// A content entry without a medium counts as an image. The first match wins, and
				// null is returned if none matches.
				if(photoContent.getMedium() == null || "image".equals(photoContent.getMedium())) {
					return photoContent;
				}
			}
			return null;
		}

		public boolean isVideo() {
			for(PhotoContent photoContent: getContents()) {
				if(photoContent.isVideo()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Inside Picasa, List here is java.util.List. The request classes named List are nested in
	 * Photos and Albums.
	 */
	public static class PhotoFeed {
		@Key("entry")
		private List<Photo> photos;

		public List<Photo> getPhotos() {
			return photos;
		}
	}

	public static class PhotoGetResponse {
		@Key
		private Photo entry;

		public Photo getPhoto() {
			return entry;
		}

	}

	public static class PhotoListResponse {
		@Key
		private PhotoFeed feed;

		public List<Photo> getPhotos() {
			return feed.getPhotos();
		}
	}

	public class Photos {
		/**
		 * Inside Photos, List means the request class Photos.List. initialize applies the client's
		 * request initializer before the request is returned.
		 */
		public List feed() throws IOException {
			List list = new List();
			Picasa.this.initialize(list);
			return list;
		}

		public List list(long albumId, int startIndex, int maxResults) throws IOException {
			List list = new List(albumId, startIndex, maxResults);
			Picasa.this.initialize(list);
			return list;
		}

		public Get get(long photoId) throws IOException {
			Get get = new Get(photoId);
			Picasa.this.initialize(get);
			return get;
		}

		public class Get extends AbstractGoogleClientRequest<PhotoGetResponse> {

			protected Get(long photoId) {
				super(
						Picasa.this,
						"GET",
						"data/entry/api/user/default/photoid/" + photoId + "?alt=json&deprecation-extension=true",
						null,
						PhotoGetResponse.class
				);
			}

		}

		public class List extends AbstractGoogleClientRequest<PhotoListResponse> {

			protected List() {
				super(
						Picasa.this,
						"GET",
						"data/feed/api/user/default?kind=photo&alt=json&deprecation-extension=true",
						null,
						PhotoListResponse.class
				);
			}

			protected List(long albumId, int startIndex, int maxResults) {
				super(
						Picasa.this,
						"GET",
						"data/feed/api/user/default/albumid/" + albumId + "?max-results=" + maxResults + "&start-index=" + startIndex + "&alt=json&deprecation-extension=true",
						null,
						PhotoListResponse.class
				);
			}
		}
	}

	/**
	 * Matches the JSON text node {"$t": "..."} used for scalar fields in the feed.
	 */
	public static class TString {
		@Key("$t")
		private String value;

		public String getValue() {
			return value;
		}

		public long getLongValue() {
			return Long.parseLong(getValue());
		}
	}

	public static class TNumber {
		@Key("$t")
		private BigDecimal value;

		public int getIntValue() {
			// A fraction is dropped and values beyond the int range wrap.
			return value.toBigInteger().intValue();
		}
	}

	public static class Album {
		@Key("gphoto$numphotos")
		private TNumber numphotos;

		public int getPhotoCount() {
			return numphotos.getIntValue();
		}

		@Key("gphoto$name")
		private TString name;

		public String getName() {
			return name.getValue();
		}

		public boolean isPhotoUploads() {
			// Album kinds are told apart only by exact, case-sensitive name matching.
			return "InstantUpload".equals(getName());
		}

		public boolean isAutoBackup() {
			return "Auto Backup".equals(getName());
		}

		@Key("gphoto$id")
		private TString id;

		public long getAlbumId() {
			return id.getLongValue();
		}

		@Key("media$group")
		private PhotoMediaGroup mediaGroup;

		public PhotoMediaGroup getMediaGroup() {
			return mediaGroup;
		}
	}

	public static class AlbumFeed {
		@Key("entry")
		private List<Album> albums;

		public List<Album> getAlbums() {
			return albums;
		}
	}

	public static class AlbumGetResponse {
		@Key
		private Album entry;

		public Album getAlbum() {
			return entry;
		}
	}

	public static class AlbumListResponse {
		@Key
		private AlbumFeed feed;

		public List<Album> getAlbums() {
			return feed.getAlbums();
		}
	}

	public class Albums {
		public List list() throws IOException {
			List list = new List();
			Picasa.this.initialize(list);
			return list;
		}

		public Get get(String albumId) throws IOException {
			Get get = new Get(albumId);
			Picasa.this.initialize(get);
			return get;
		}

		public class Get extends AbstractGoogleClientRequest<AlbumGetResponse> {

			protected Get(String albumId) {
				super(
						Picasa.this,
						"GET",
						"data/entry/api/user/default/albumid/" + albumId + "?alt=json&deprecation-extension=true",
						null,
						AlbumGetResponse.class
				);
			}

		}

		public class List extends AbstractGoogleClientRequest<AlbumListResponse> {

			private String key;

			protected List() {
				super(
						Picasa.this,
						"GET",
						"data/feed/api/user/default?alt=json&deprecation-extension=true",
						null,
						AlbumListResponse.class
				);
			}

			public List setKey(String key) {
				this.key = key;
				return this;
			}
		}
	}
}
