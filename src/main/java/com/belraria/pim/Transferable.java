package com.belraria.pim;

import java.util.List;

/**
 * Data that can be handed to other applications (clipboard, drag and drop) in the MIME types it supports.
 */
public interface Transferable {
	List<String> getMimeTypes();

	Object getTransferData(String mimeType);

	boolean isMimeTypeSupported(String mimeType);
}
