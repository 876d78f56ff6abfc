module namespace solr = "oxh:solr";

declare %solr:put("xml") function solr:put($value as node()) as empty-sequence() external;
