module namespace avro = "oxh:avro";

declare %avro:collection("avroxml") function avro:collection-avroxml($uris as xs:string*) as element()* external;
