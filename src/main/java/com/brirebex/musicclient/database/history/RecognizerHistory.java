/*
 * OrmLite entity for one recognition event. It holds a generated _id, a type (TYPE_AUTO 1 or
 * TYPE_NORMAL 2), a time, and the SimilarMusic rows pointing back at it. Serializable so it can be
 * passed between components.
 */
package com.brirebex.musicclient.database.history;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecognizerHistory  implements Serializable{
		public static final String ID ="_id"; 
		public static final String TYPE = "type";
		public static final String TIME = "time";
		public static final int TYPE_AUTO = 1;
		public static final int TYPE_NORMAL = 2;
		public static final String SIMILAR_MUSICS = "similarMusics";

		@DatabaseField(columnName = ID, generatedId = true)
		private int id;
		@DatabaseField(columnName = TYPE)
		private int type;
		@DatabaseField(columnName = TIME)
		private long time;
		/**
		 * OrmLite fills this when the row is read through a DAO; it stays null on an object built
		 * with new.
		 */
		@ForeignCollectionField(columnName = SIMILAR_MUSICS)
		private ForeignCollection<SimilarMusic> similarMusics;

		
		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		public ForeignCollection<SimilarMusic> getSimilarMusics() {
			return similarMusics;
		}

		public void setSimilarMusics(
				ForeignCollection<SimilarMusic> similarMusics) {
			this.similarMusics = similarMusics;
		}
		
		/**
		 * Copies the collection into an ArrayList; an unsaved history gives an empty list.
		 */
		public List<SimilarMusic> getSimilarList(){
			List<SimilarMusic> listSimilar = new ArrayList<SimilarMusic>();
			if(similarMusics != null){
				for(SimilarMusic similar:similarMusics){
					listSimilar.add(similar);
				}
				similarMusics.toArray();
			}
			return listSimilar;
		}
	}
