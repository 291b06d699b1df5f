/* Stand-in for the server platform (not part of ix): the ids of the system datatypes. System types have fixed ids
 * below 1000, agreeing with the numbers that ix names (4 user and 5 group in AssigneeBinder, the design-object types of
 * MissingReferencesFacade; the impact-analysis CDTs of ix have -10..-12); custom datatypes get ids in sequence from 1000.
 * The list type of a system scalar type has the scalar's id + 100. The datatypes themselves are registered by ExtendedTypeServiceImpl. */
package com.torneno.type;

public final class AppianTypeLong {
  private AppianTypeLong() {
  }

  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long USERNAME = 4L;
  public static final Long GROUP = 5L;
  public static final Long TIME = 6L;
  public static final Long TIMESTAMP = 7L;
  public static final Long INTEGER_KEY = 8L;
  public static final Long STRING_KEY = 9L;
  public static final Long BOOLEAN = 10L;
  public static final Long DATE = 11L;
  public static final Long GROUP_TYPE = 12L;
  public static final Long DOCUMENT = 13L;
  public static final Long CONTENT_CUSTOM = 14L;
  public static final Long KNOWLEDGE_CENTER = 15L;
  public static final Long COMMUNITY = 16L;
  public static final Long CONTENT_ITEM = 17L;
  public static final Long CONTENT_COMMUNITY = 18L;
  public static final Long CONTENT_CONSTANT = 19L;
  public static final Long CONTENT_FREEFORM_RULE = 20L;
  public static final Long CONTENT_RULE = 21L;
  public static final Long DATA_STORE = 23L;
  public static final Long APPLICATION = 24L;
  public static final Long FORUM = 25L;
  public static final Long PAGE = 26L;
  public static final Long PORTLET = 27L;
  public static final Long TASK_REPORT = 33L;
  public static final Long RECORD_TYPE_ID = 36L;
  public static final Long ADMINISTERED_PROPERTY = 37L;
  public static final Long EXTERNAL_SYSTEM_ID = 38L;
  public static final Long DATA_SOURCE = 39L;
  public static final Long RULE_FOLDER = 40L;
  public static final Long FOLDER = 41L;
  public static final Long CONTENT_KNOWLEDGE_CENTER = 42L;
  public static final Long CONTENT_FOLDER = 43L;
  public static final Long CONTENT_DOCUMENT = 44L;
  public static final Long EMAIL_ADDRESS = 45L;
  public static final Long EMAIL_RECIPIENT = 46L;
  public static final Long USER_OR_GROUP = 47L;
  public static final Long DOCUMENT_OR_FOLDER = 48L;
  public static final Long EVENT = 49L;
  public static final Long DATA_STORE_ENTITY = 50L;
  public static final Long ID_REFERENCE = 51L;
  public static final Long EXPRESSION = 52L;
  public static final Long VARIANT = 53L;
  public static final Long RECORD = 54L;
  public static final Long BEAN = 55L;
  public static final Long LIST = 56L;
  public static final Long DICTIONARY = 57L;
  public static final Long DEFERRED = 58L;
  public static final Long PROCESS_MODEL = 80L;
  public static final Long PROCESS_MODEL_FOLDER = 82L;
  public static final Long QUERY_RULE = 83L;
  public static final Long TEMPO_FEED = 84L;
  public static final Long TEMPO_REPORT = 85L;
  public static final Long DATATYPE = 87L;
  public static final Long WEB_API = 200L;
  public static final Long SITE = 218L;

  public static final Long LIST_OF_INTEGER = INTEGER + 100;
  public static final Long LIST_OF_STRING = STRING + 100;
  public static final Long LIST_OF_INTEGER_KEY = INTEGER_KEY + 100;
  public static final Long LIST_OF_VARIANT = VARIANT + 100;
  public static final Long LIST_OF_BEAN = BEAN + 100;
}
