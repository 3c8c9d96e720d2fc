/*
 * Holds one page's key-to-digest pairs in a sorted in-memory map, and saves or loads that map as a
 * serialized object file named after the page id under the data store path. setDataStorePath
 * should be called before readFromFile or writeToFile. writeToFile also stores the first and last
 * keys, so after clearKDMap drops the map, getFirstKey and getLastKey still answer from those
 * values while size returns 0. put and getDigest need the map present, so after clearKDMap they
 * work again only once readFromFile has reloaded it.
 */
package com.lanmeren.dm.cdc;

import com.lanmeren.dm.core.DMTransformerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

/**
 * CDC Key Digest Map
 * 
 *
 */
public class CDCKeyDigestMap implements Serializable {

	private static final long serialVersionUID = -3922742340713810136L;

/**
* Page number, used to build the name of the file that saves the key digest map
*/
   private int pageId = 0;
   
   /**
    * Set only by writeToFile, and used as the fallback once the map is cleared.
    */
   private String firstKey = null;
   private String lastKey = null;

   /**
    * A fresh random id for each constructed instance.
    */
   private String uuid = null;
   
   /**
    * Null until setDataStorePath is called; new File(null, name) then resolves against the working
    * directory.
    */
   private String dataStorePath = null;

   /**
    * TreeMap keeps keys sorted, so firstKey and lastKey are the smallest and largest keys.
    */
   private SortedMap <String, String> keyDigestMap = null;
 
   /**
    * Construct a CDCKeyDigestMap object. The new object is empty
    */
   public CDCKeyDigestMap() {         
       this.pageId = 0;
	   this.keyDigestMap = new TreeMap <String, String> ();     
       this.uuid = UUID.randomUUID().toString();
   }         
   
   public CDCKeyDigestMap(int id) {         
       this.pageId = id;
	   this.keyDigestMap = new TreeMap <String, String> ();     
       this.uuid = UUID.randomUUID().toString();
   }         
   
   public void setDataStorePath(String path) {
       this.dataStorePath = path;
   }
   
   public void put(String key, String digest) throws DMTransformerException  {                   
       // Replaces any digest already stored for key; a null key makes the TreeMap throw
       // NullPointerException.
       this.keyDigestMap.put(key, digest);    
   }       

   public String getDigest(String key) throws DMTransformerException {
       return this.keyDigestMap.get(key);
   }
   
   public String getUuid() {
       return this.uuid;
   }
   
   /**
    * Load the key digest map from its disk image file
    */
   public void readFromFile() throws DMTransformerException {               
       // Uses the same name as writeToFile, so page 3 reads cdc_kd_page3.map, and the page id must
       // match the one that wrote the file.
       String filename = "cdc_kd_page" + pageId + ".map";
       FileInputStream inputStream = null;
       ObjectInputStream objectInputStream = null;
       try {
    	   File objectFile = new File(this.dataStorePath, filename);
           inputStream = new FileInputStream(objectFile);
    	   objectInputStream = new ObjectInputStream(inputStream);
           
           this.keyDigestMap = null;
           // The cast requires the file to hold the TreeMap written by writeToFile. firstKey and
           // lastKey are not refreshed here.
           this.keyDigestMap = (TreeMap <String, String>)objectInputStream.readObject();           
           
       } catch (IOException e1) {
           DMTransformerException ex = new DMTransformerException(e1);
           throw ex;
       } catch (ClassNotFoundException e2) {
           DMTransformerException ex = new DMTransformerException(e2);
           throw ex;           
       } finally {
    	   try { if (objectInputStream != null) objectInputStream.close();  } catch ( IOException e) {}
    	   try { if (inputStream != null)  inputStream.close();  }  catch  ( IOException e ) {}
       }
   }

   /**
    * Write current state to the disk image file
    * @throws DMTransformerException 
    */
   public void writeToFile() throws DMTransformerException {
       
       String filename = "cdc_kd_page" + pageId + ".map";

       FileOutputStream outputStream = null;
       ObjectOutputStream objectOutputStream = null;
       try {
       	   File objectFile = new File(this.dataStorePath, filename);
    	   outputStream = new FileOutputStream(objectFile);
    	   objectOutputStream = new ObjectOutputStream(outputStream);
    	   objectOutputStream.writeObject(this.keyDigestMap);
           objectOutputStream.flush();
               
           int size = this.keyDigestMap.size();
      	   // Recorded only after the map has been written without an exception.
      	   this.firstKey = size==0?null:this.keyDigestMap.firstKey();
      	   this.lastKey =  size==0?null:this.keyDigestMap.lastKey();
       	
       } catch (IOException e) {
           DMTransformerException ex = new DMTransformerException(e);
           throw ex;
    	   
       } finally {
           try { if (objectOutputStream != null) objectOutputStream.close();  } catch ( IOException e) {}
           try { if (outputStream != null) 	outputStream.close();  }  catch  ( IOException e ) {}
       }
   }

   /**
    * Clear the in memory source dataset 
    */
   public void clearKDMap() {      
       this.keyDigestMap.clear();   
       // After this, put and getDigest throw NullPointerException until readFromFile loads a map
       // again.
       this.keyDigestMap = null;
   }

   /**
    * Size of the source dataset
    */
   public int size() {
	   return this.keyDigestMap!=null?this.keyDigestMap.size() : 0;   
   }
   
   public String getFirstKey() {
	   // Prefers the live non-empty map; otherwise returns the value saved by the last
	   // writeToFile.
	   return (this.keyDigestMap!=null && this.keyDigestMap.size()>0)?this.keyDigestMap.firstKey() : this.firstKey;
   }

   public String getLastKey() {
	   return (this.keyDigestMap!=null && this.keyDigestMap.size()>0)?this.keyDigestMap.lastKey() : this.lastKey;
   }

   @Override
   public String toString() {
       StringBuffer sbuf = new StringBuffer();
       // Shows the saved first and last keys, which stay null until writeToFile has run on a
       // non-empty map.
       sbuf.append("Page[" + this.pageId + "]; UUID="+ uuid + "\n");       
       sbuf.append("FirstKey="+this.firstKey+", LastKey="+this.lastKey+"\n");       
       return sbuf.toString();
    }
}
