module namespace tika = "oxh:tika";
declare namespace java = "http://xmlns.oracle.com/xdk/xquery/java";

declare %tika:collection("tika") function tika:collection($uris as xs:string*) as document-node()* external;
declare %tika:collection("tika") function tika:collection($uris as xs:string*, $content-type as xs:string?) as document-node()* external;
declare %java:binding("oracle.hadoop.xquery.adapter.tika.TikaParse") function tika:parse($data as xs:string?, $content-type as xs:string?) as document-node()? external;
