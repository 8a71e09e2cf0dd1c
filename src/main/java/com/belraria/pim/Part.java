/*
 * A stored record for one message part: MIME type, encoding, charset, sizes, part number and text,
 * a file path in uri, and a status code, linked to its owning entry through a belongs-to
 * association. isLoaded counts the part as present only when uri names an existing file. When the
 * record is deleted, beforeDelete removes that file. It keeps the file when the owner cannot be
 * loaded, when the owner is outgoing e-mail, or when the status marks the file as an original MMS
 * file.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Migration;

import java.io.File;

public class Part extends ActiveRecordBase {
	static final long serialVersionUID = 4;

	/**
	 * Only read and written through its getter and setter; nothing here ties it to size.
	 */
	private int sizeLoaded=0;
	private int attachment_load_progress=0;
	private String location=null;
	
	private String mimeType;
	private String displayName;
	private String encoding;
	private String charset;
	private int size=0;
	private String uri;
	private String contentId;
	private int partNumber;
	private String partText;
	private String mimeParams;
	private int status;
	private boolean autoDownload = false;
	
	public static final int STATUS_PART_OKAY = 0;
	public static final int STATUS_PART_FAILED = 1;
	/**
	 * Setting this status stops beforeDelete from removing the file at uri.
	 */
	public static final int STATUS_PART_ORIGINAL_MMS_FILE = 2;
	
	/**
	 * The owning entry; getMessage casts it to Message.
	 */
	private Association.One<FolderEntry> message = belongsTo(FolderEntry.class);
	
	public Part(String type, String subtype) {
		// Both halves are lowercased, so ("Image", "JPEG") gives "image/jpeg"; a null type or
		// subtype throws NullPointerException.
		this.mimeType = type.toLowerCase() + '/' + subtype.toLowerCase();
	}
	
	public Part() {	
	}
	
	public static void handleMigration(Migration<Part> migration) throws ActiveRecordException {
		migration.getOldVersion();
	}

	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getPartNumber() {
		return partNumber;
	}
	
	public String getPartText() {
		return partText;
	}
		
	public String getMimeParams() {
		return mimeParams;
	}
	
	public void setPartNumber(int partNumber) {
		this.partNumber = partNumber;
	}
	
	public void setPartText(String partText) {
		this.partText = partText;
	}
	
	public void setMimeParams(String mimeParams) {
		this.mimeParams = mimeParams;
	}
	
	public int getSizeLoaded() {
		return sizeLoaded;
	}
	
	public void setSizeLoaded(int sizeLoaded) {
		this.sizeLoaded = sizeLoaded;
	}
	
	public Message getMessage() {
		try {
			// A lookup failure is printed and turned into a null return, which callers such as
			// beforeDelete must handle.
			return (Message)message.get();
		} catch (ActiveRecordException e) {
			e.printStackTrace();
		}
		return null;
	}

	public boolean isLoaded() {
		if (uri == null) {
			return false;
		}
		// uri is used directly as a filesystem path; a set uri whose file is gone reads as not
		// loaded.
		File f = new File(uri);
		return f.exists();
	}

	public void setAttachment_load_progress(int attachment_load_progress) {
		this.attachment_load_progress = attachment_load_progress;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getContentId() {
		return contentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public void setType(String type) {
		// Unlike setMimeType, the value is lowercased, and a null type throws
		// NullPointerException.
		this.mimeType = type.toLowerCase();
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public boolean isAutoDownload() {
		return autoDownload;
	}

	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
	}

	@Override
	public void beforeDelete() {
		// A null owner, including a failed lookup, leaves the file on disk.
		Message msg = getMessage();
		// Outgoing e-mail keeps its part files; original MMS files are never deleted
		if(msg != null) {
			if (!msg.email || !msg.isOutgoing()) {
				if(status != STATUS_PART_ORIGINAL_MMS_FILE) {
					if(uri != null ) {
						File f = new File(uri);
						if(f.exists()) {
							System.err.println("Deleting Part content: " + uri);
							// The delete result is not checked, so a file that cannot be removed
							// stays without any report.
							f.delete();
						}
					}
				} else {
					System.err.println("Status tells us that the part file is the original so we're not deleting it");
				}
			}
		}
	}			
}
