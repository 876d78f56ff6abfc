module namespace seq = "oxh:seq";

declare %seq:collection("text") function seq:collection($uris as xs:string*) as xs:string* external;
declare %seq:collection("xml") function seq:collection-xml($uris as xs:string*) as document-node(element(*, xs:untyped))* external;
declare %seq:collection("binxml") function seq:collection-binxml($uris as xs:string*) as document-node(element(*, xs:untyped))* external;
declare %seq:collection("tika") function seq:collection-tika($uris as xs:string*) as document-node()* external;
declare %seq:collection("tika") function seq:collection-tika($uris as xs:string*, $content-type as xs:string?) as document-node()* external;
declare %seq:put("text") function seq:put($value as xs:string) as empty-sequence() external;
declare %seq:put("text") function seq:put($key as xs:string, $value as xs:string) as empty-sequence() external;
declare %seq:put("xml") function seq:put-xml($value as node()) as empty-sequence() external;
declare %seq:put("xml") function seq:put-xml($key as xs:string, $value as node()) as empty-sequence() external;
declare %seq:put("binxml") function seq:put-binxml($value as node()) as empty-sequence() external;
declare %seq:put("binxml") function seq:put-binxml($key as xs:string, $value as node()) as empty-sequence() external;
