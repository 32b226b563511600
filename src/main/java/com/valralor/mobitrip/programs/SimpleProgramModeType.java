/*
 * Maps a program mode definition between three forms: Simple XML attributes on the fields, a JSON
 * document built and read with Jackson streaming calls, and a ProgramModeType built from parsed
 * JSON. toJson writes only the id, icon source, texts, enum ids, order and version; active,
 * staticType and the two default ranking details are not written. fromJson reads those keys back
 * and returns null, after logging, whenever a required integer is absent or parsing fails.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class SimpleProgramModeType {

	private static final String ID = "id";
	private static final String RANKING_MODE_ID = "rankingModeId";
	private static final String RANKING_FILTER_TYPE_ID = "rankingFilterTypeId";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String IMAGE_SOURCE_FILE_NAME = "imageSourceFileName";
	private static final String SEARCH_TEXT = "searchText";
	private static final String ORDER = "orderPosition";
	private static final String VERSION = "version";

	private static final String MODE_TYPE_DEFINITION = "modeTypeDefinition";

	@Attribute
	private int id;

	@Attribute(required=false)
	private String iconFileSource;

	@Attribute
	private RankingMode rankingMode;

	@Attribute
	private int order;

	@Attribute
	private RankingDetail defaultRankingDetail;

	@Attribute
	private RankingDetail defaultBelowRankingDetail;

	@Attribute
	private RankingFilterType searchType;

	/**
	 * Defaults to 1 and keeps that value when the XML attribute is absent or the constructor
	 * receives null.
	 */
	@Attribute(required=false)
	private Integer version  = 1;

	@Attribute
	private boolean active;

	@Attribute(required=false)
	private String title;

	@Attribute(required=false)
	private String description;
	
	@Attribute(required=false)
	private String searchText;

	/**
	 * Defaults to true when the XML attribute is absent.
	 */
	@Attribute(required=false)
	private boolean staticType = true;

	public SimpleProgramModeType(int id, int order,
			boolean active,
			RankingMode rankingMode, 
			RankingDetail defaultRankingDetail,
			RankingDetail defaultBelowRankingDetail, 
			RankingFilterType searchType, String title, String description, 
			String searchText, Integer version, boolean staticType) {

		this.id = id;
		this.order = order;
		this.active = active;
		this.rankingMode = rankingMode;
		this.defaultRankingDetail = defaultRankingDetail;
		this.defaultBelowRankingDetail = defaultBelowRankingDetail;
		this.searchType = searchType;
		this.staticType = staticType;
		this.title = title;
		this.description = description;
		this.searchText = searchText;
		// A null version keeps the field default of 1, so getVersion can unbox it without failing.
		if(version != null){
			this.version = version;
		}
	}
	
	protected SimpleProgramModeType(int id, int order,
			boolean active,
			RankingMode rankingMode, 
			RankingDetail defaultRankingDetail,
			RankingDetail defaultBelowRankingDetail, 
			RankingFilterType searchType, Integer version, boolean staticType) {
		// Leaves title, description and searchText null; callers can fill them later through the
		// setters.
		this(id, order, active, rankingMode, defaultRankingDetail, defaultBelowRankingDetail, 
				searchType, null, null, null, version, staticType);
	}

	public String getIconFileSource() {
		return iconFileSource;
	}

	public void setIconFileSource(String iconFileSource) {
		this.iconFileSource = iconFileSource;
	}

	public int getId() {
		return id;
	}

	public int getOrder(){
		return order;
	}

	public int getVersion(){
		return version;
	}

	public RankingMode getRankingMode() {
		return rankingMode;
	}

	public RankingDetail getDefaultBelowRankingDetail() {
		return defaultBelowRankingDetail;
	}

	public RankingDetail getDefaultRankingDetail() {
		return defaultRankingDetail;
	}

	/**
	 * True only for ONE_PER_TYPE, while isSearchPanelActive also accepts ONE_FOR_ALL.
	 */
	public boolean isGeneralActive(){
		return searchType == RankingFilterType.ONE_PER_TYPE;
	}

	public boolean isSearchPanelActive(){
		return searchType == RankingFilterType.ONE_PER_TYPE || searchType == RankingFilterType.ONE_FOR_ALL;
	}

	public RankingFilterType getSearchType(){
		return searchType;
	}

	public boolean isActive() {
		return active;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public boolean isStaticType() {
		return staticType;
	}

	/**
	 * Built from the id alone, so id 7 gives "7.phgz".
	 */
	public String getLocalIconFileName(){
		return new StringBuilder().append(id).append(".").append("phgz").toString();
	}

	/**
	 * Returns null when an IOException occurs; a null argument still produces a document with no
	 * mode definition written into it.
	 */
	public static String toJson(SimpleProgramModeType simpleProgramModeType){

		String json = null;

		try{
			//Write object to json document
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(outputStream);
			
			// Closing the document still happens for null input, so the output holds only what the
			// JsonUtils open and close calls write.
			if(simpleProgramModeType != null){

				generator.writeObjectFieldStart(MODE_TYPE_DEFINITION);
				generator.writeNumberField(ID, simpleProgramModeType.getId());
				// The icon source is stored under the imageSourceFileName key, which fromJson
				// reads back as the image source file name.
				generator.writeStringField(IMAGE_SOURCE_FILE_NAME, simpleProgramModeType.getIconFileSource());
				generator.writeStringField(TITLE, simpleProgramModeType.getTitle());
				generator.writeStringField(DESCRIPTION, simpleProgramModeType.getDescription());

				//Enums
				generator.writeNumberField(RANKING_MODE_ID, simpleProgramModeType.getRankingMode().getId());
				generator.writeNumberField(RANKING_FILTER_TYPE_ID, simpleProgramModeType.getSearchType().getId());

				generator.writeStringField(SEARCH_TEXT, simpleProgramModeType.getSearchText());
				generator.writeNumberField(ORDER, simpleProgramModeType.getOrder());
				generator.writeNumberField(VERSION, simpleProgramModeType.getVersion());

				generator.writeEndObject();
			}

			JsonUtils.closeDocment(generator);
			// Converts with the platform default charset, matching the json.getBytes call in
			// fromJson.
			json = outputStream.toString();
		}catch(IOException e){
			MTLog.e(AppUtils.getTag(SimpleProgramModeType.class), "Error during export to JSON", e);
		}
		return json;
	}

	/**
	 * Returns null for null input, for malformed JSON, or when any required integer is missing;
	 * every case except null input is logged.
	 */
	public static ProgramModeType fromJson(String json, Context context){

		ProgramModeType programModeType = null;

		if(!(json == null)){

			//Integer values
			int id = -1;
			// -1 marks a value as not yet seen, so a stored value of -1 is treated the same as a
			// missing key.
			int rankingModeId = -1;
			int filterTypeId = -1;
			int order = -1;
			int version = -1;

			//property values
			String imageSourceFileName = null;
			String title = null;
			String description = null;
			String searchText = null;

			try{
				//Parse object from json document
				InputStream inputStream = new ByteArrayInputStream(json.getBytes());
				JsonParser parser = JsonUtils.getParser(inputStream);

				JsonToken token = parser.getCurrentToken();
				// Accepts a parser that is already on START_OBJECT, or one whose next token is
				// START_OBJECT.
				if(token == JsonToken.START_OBJECT || parser.nextToken() == JsonToken.START_OBJECT){

					do{

						// Each key is visited twice, once on its field-name token and once on its
						// value token. Both report the same current name, so the later read on the
						// value token sets the final value. The loop stops at the first
						// END_OBJECT.
						token = parser.nextToken();
						if(token != JsonToken.END_OBJECT){

							// Keys that match none of the branches are skipped without error.
							String filedName = parser.getCurrentName();

							if(ID.equals(filedName)){
								id = parser.getValueAsInt();

							}else if(IMAGE_SOURCE_FILE_NAME.equals(filedName)){
								imageSourceFileName = parser.getValueAsString();
								
							}else if(TITLE.equals(filedName)){
								title = parser.getValueAsString();
								
							}else if(DESCRIPTION.equals(filedName)){
								description = parser.getValueAsString();
								
							}else if(RANKING_MODE_ID.equals(filedName)){
								rankingModeId = parser.getValueAsInt();
								
							}else if(RANKING_FILTER_TYPE_ID.equals(filedName)){
								filterTypeId = parser.getValueAsInt();
								
							}else if(SEARCH_TEXT.equals(filedName)){
								searchText = parser.getValueAsString();
								
							}else if(ORDER.equals(filedName)){
								order = parser.getValueAsInt();
								
							}else if(VERSION.equals(filedName)){
								version = parser.getValueAsInt();
							}
						}
					}while(token != JsonToken.END_OBJECT);

					// Title, description, search text and image source may be absent and stay
					// null. For example, a document without "version" leaves version at -1 and
					// yields null.
					if(id != -1 && rankingModeId != -1 && filterTypeId != -1 
							&& order != -1 && version != -1){
						
						// Converts the stored numeric ids back into enum values before building
						// the ProgramModeType with the given context.
						RankingMode rankingMode = RankingMode.getById(rankingModeId);
						RankingFilterType rankingFilterType = RankingFilterType.getById(filterTypeId);
						programModeType = new ProgramModeType(id, imageSourceFileName, 
								title, description, rankingMode, rankingFilterType,
								searchText, order, version, context);
						
					}else{
						//Some property missing, log deserialization failure
						IllegalArgumentException exception = new IllegalArgumentException("Incorrect format, missing int value");
						MTLog.e(AppUtils.getTag(SimpleProgramModeType.class), "Object deserialization failed", exception);
					}
				
				}else{
					IllegalArgumentException exception = new IllegalArgumentException("Incorrect foramat. Object Start expected");
					MTLog.e(AppUtils.getTag(SimpleProgramModeType.class), "Object deserialization failed", exception);
				}

			} catch (Exception e) {
				
				// Catches every exception, including any raised while looking up the enums or
				// building the ProgramModeType, so callers only ever see a null result.
				MTLog.e(AppUtils.getTag(SimpleProgramModeType.class), "Object deserialization failed", e);
				
			}
		}

		return programModeType;
	}
}
