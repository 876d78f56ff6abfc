module namespace text = "oxh:text";
declare namespace java = "http://xmlns.oracle.com/xdk/xquery/java";

declare %text:collection("text") function text:collection($uris as xs:string*) as xs:string* external;
declare %text:collection("text") function text:collection($uris as xs:string*, $delimiter as xs:string?) as xs:string* external;
declare %text:collection("xml") function text:collection-xml($uris as xs:string*) as document-node(element(*, xs:untyped))* external;
declare %text:collection("xml") function text:collection-xml($uris as xs:string*, $delimiter as xs:string?) as document-node(element(*, xs:untyped))* external;
declare %text:put("text") function text:put($value as xs:string) as empty-sequence() external;
declare %text:put("xml") function text:put-xml($value as node()) as empty-sequence() external;
declare %java:binding("oracle.hadoop.xquery.adapter.text.TextFileSerParamsFunc") function text:serialization-parameters() as element() external;
