module namespace kv-table = "oxh:kv-table";

declare %kv-table:collection("jsontext") function kv-table:collection-jsontext($table as xs:string) as xs:string* external;
declare %kv-table:collection("jsontext") function kv-table:collection-jsontext($table as xs:string, $primary-key as xs:string?) as xs:string* external;
declare %kv-table:collection("jsontext") function kv-table:collection-jsontext($table as xs:string, $primary-key as xs:string?, $field-range as xs:string?) as xs:string* external;
declare %kv-table:get("jsontext") function kv-table:get-jsontext($table as xs:string, $primary-key as xs:string) as xs:string? external;
declare %kv-table:put("jsontext") function kv-table:put-jsontext($table as xs:string, $row as xs:string) as empty-sequence() external;
