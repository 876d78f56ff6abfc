module namespace json = "oxh:json";
declare namespace java = "http://xmlns.oracle.com/xdk/xquery/java";

declare %json:collection("jsonxml") function json:collection-jsonxml($uris as xs:string*) as element()* external;
declare %java:binding("oracle.hadoop.xquery.adapter.json.JSONTokenIterator") function json:parse-as-xml($json as xs:string?) as element()* external;
