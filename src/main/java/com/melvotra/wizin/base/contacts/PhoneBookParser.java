/*
 * Fetches the directory XML from the server and merges its entries into a PagedPhoneBook.
 * getContacts builds the request URL from server, session id, name filter and the book's range,
 * opens the connection with timeouts and parses the reply with SAX. XMLHandler collects
 * DirectoryEntry name and phone pairs and notes MenuItem URLs; getData then merges them into the
 * book by contact name. cancelOps sets a flag that each SAX callback checks, throwing to stop the
 * parse, and that getData checks to stop merging; getContacts then returns null.
 */
package com.melvotra.wizin.base.contacts;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PhoneBookParser {
	/**
	 * Set by cancelOps from another thread and read inside the parsing callbacks and the merge
	 * loop.
	 */
	private boolean _cancel_flag;
	
	private static class XMLEntry {
		public String name, phone;
		boolean isMobile;
	}
	
	private class XMLHandler extends DefaultHandler {
		/**
		 * Tag names are compared case-insensitively with localName.
		 */
		private final String ENTRY = "DirectoryEntry";
		private final String NAME = "Name";
		private final String PHONE = "Telephone";
		private final String MENUITEM = "MenuItem";
		private final String URL = "URL";
		/**
		 * Created in startDocument, so getData needs a parse to have started.
		 */
		private ArrayList<XMLEntry> _entries;
		private boolean _hasMenuItems, _inEntry, _inMenuItem;
		private XMLEntry _currentEntry;
		private StringBuffer _buffer;

		XMLHandler() {
			_entries = null;
			_hasMenuItems = _inEntry = _inMenuItem = false;
			_currentEntry = null;
			_buffer = null;
		}

		//never load external entities from the server's document
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void processingInstruction(String target, String data) throws SAXException {
			super.processingInstruction(target, data);
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			_entries = new ArrayList<XMLEntry>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (_cancel_flag) 
				throw new SAXException("interrupted");
			
			// Each start tag starts a fresh buffer, so text belongs to the element opened last;
			// text of an outer element before a nested tag is discarded.
			_buffer = new StringBuffer();
			if (localName.equalsIgnoreCase(ENTRY)) {
				_currentEntry = new XMLEntry();
				_inEntry = true;
			} else if (localName.equalsIgnoreCase(MENUITEM)) {
				_inMenuItem = true;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (_cancel_flag) 
				throw new SAXException("interrupted");
			
			// The entry is stored when it closes, even if its Name or Telephone never appeared and
			// the field is still null.
			if (localName.equalsIgnoreCase(ENTRY)) {
				_inEntry = false;
				_entries.add(_currentEntry);
				_currentEntry = null;
			} else if (localName.equalsIgnoreCase(NAME)) {
				// The first character of the Name text is a type flag ('m' for mobile) and the
				// name starts at index 2; e.g. "m:Anna" gives name "Anna", mobile, while "w:Bob"
				// gives "Bob", not mobile.
				if (_inEntry) {
					String s = _buffer.toString();
					_currentEntry.name = s.substring(2);
					_currentEntry.isMobile = (s.charAt(0) == 'm');
					_buffer = null;
				}
			} else if (localName.equalsIgnoreCase(PHONE)) {
				if (_inEntry) {
					_currentEntry.phone = _buffer.toString();
					_buffer = null;
				}
			} else if (localName.equalsIgnoreCase(MENUITEM)) {
				_inMenuItem = false;
			} else if (localName.equalsIgnoreCase(URL)) {
				// A URL inside a MenuItem marks the book as having menu items.
				if (_inMenuItem) {
					_hasMenuItems = true;
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			if (_cancel_flag) 
				throw new SAXException("interrupted");
			
			// A text node may arrive in several chunks, which are appended; text after the buffer
			// was reset to null is dropped.
			String s = new String(ch, start, length);
			if (_buffer != null)
				_buffer.append(s);
		}
		
		/**
		 * Merges by exact name match, e.g. entries (Anna, 101) and (Anna, 102) become one Contact
		 * Anna with two numbers. A cancel returns early and leaves the merge partial.
		 */
		void getData(PagedPhoneBook phoneBook) {
			if (_cancel_flag) return;
			
			phoneBook.hasMenuItems = _hasMenuItems;
			
			Contact contact;
			for (XMLEntry e : _entries) {
				if (_cancel_flag) return;
				
				contact = null;
				for (Contact c : phoneBook.contacts) {
					if (_cancel_flag) return;
					
					if (c.name().equals(e.name)) {
						contact = c;
						break;
					}
				}
				if (contact == null) {
					contact = new Contact();
					contact.setName(e.name);
					phoneBook.contacts.add(contact);
				}
				contact.addNumber(e.phone, e.isMobile);
			}
		}
	}
	
	PhoneBookParser() {
		_cancel_flag = false;
	}
	
	void cancelOps() {
		_cancel_flag = true;
	}
	
	PagedPhoneBook getContacts(String url, String sid, String searchName, PagedPhoneBook phoneBook) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handler matches localName, which only a namespace-aware parser fills
		SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		}

		// The request becomes <server>/dirPhonebook?SID=<sid>&NAME=<name>&range=<n>, with each
		// value appended as given.
		url += "/dirPhonebook";
		if (sid != null)
			url += "?SID=" + sid;
		if (searchName != null && searchName.length() > 0)
			url += "&NAME=" + searchName;
		// Range 0, meaning the first page, is left out of the query.
		if (phoneBook != null && phoneBook.range() > 0)
			url += "&range=" + phoneBook.range();
		
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		// A malformed URL yields null, so the caller keeps its previous book.
		if (u == null)
			return null;
		
		PagedPhoneBook returnPhoneBook = null;
		XMLHandler handler = new XMLHandler();
		URLConnection conn;
		InputStream is = null;
		try {
			conn = u.openConnection();
			//avoid being in 'pending' state for too long
			//that will take up the only HTTP request slot
			conn.setConnectTimeout(3000);
			//wait at most this much for data
			conn.setReadTimeout(5000);
			
			is = conn.getInputStream();
			// A cancel during the connection stops before parsing.
			if (_cancel_flag) return null;
			
			if (is != null && sp != null) {
				sp.parse(is, handler);
				
				// The given book is reused so entries merge into its contact list, which
				// BusinessContactGrabber empties beforehand; with no book a new one is created.
				returnPhoneBook = (phoneBook == null ? new PagedPhoneBook() : phoneBook);
				handler.getData(returnPhoneBook);
			} else {
				returnPhoneBook = phoneBook;
			}
		} catch (SocketTimeoutException e) {
			Log.e("LdapParser", "connection timeout with " + u.getHost() + u.getPath());
		} catch (SAXException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			// Closes the stream on every path, including the early return after a cancel.
			if (is != null) try { is.close(); } catch (IOException e) {}
		}

		return returnPhoneBook;
	}
}
