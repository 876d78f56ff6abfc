module namespace xmlf = "oxh:xmlf";

declare %xmlf:collection function xmlf:collection($uris as xs:string*) as document-node(element(*, xs:untyped))* external;
declare %xmlf:collection function xmlf:collection($uris as xs:string*, $names as xs:anyAtomicType+) as element(*, xs:untyped)* external;
declare %xmlf:collection("multipart") function xmlf:collection-multipart($uris as xs:string*) as document-node()* external;
