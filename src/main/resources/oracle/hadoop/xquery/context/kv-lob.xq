module namespace kv-lob = "oxh:kv-lob";

declare %kv-lob:get("text") function kv-lob:get-text($key as xs:string) as xs:string? external;
declare %kv-lob:get("xml") function kv-lob:get-xml($key as xs:string) as document-node(element(*, xs:untyped))? external;
declare %kv-lob:get("binxml") function kv-lob:get-binxml($key as xs:string) as document-node(element(*, xs:untyped))? external;
declare %kv-lob:get("tika") function kv-lob:get-tika($key as xs:string) as document-node()? external;
declare %kv-lob:get("tika") function kv-lob:get-tika($key as xs:string, $content-type as xs:string?) as document-node()? external;
declare %kv-lob:put("text") function kv-lob:put-text($key as xs:string, $value as xs:string) as empty-sequence() external;
declare %kv-lob:put("xml") function kv-lob:put-xml($key as xs:string, $value as node()) as empty-sequence() external;
declare %kv-lob:put("binxml") function kv-lob:put-binxml($key as xs:string, $value as node()) as empty-sequence() external;
