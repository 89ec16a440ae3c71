namespace java common.api.impl.thrift

enum Status {
    OK = 200,
    INVALID = 400,
    NOT_FOUND = 404,
    EXISTED = 409,
    ERROR = 500,
    FORBIDDEN = 403,
    UNAUTHORIZED = 401,
    MAINTENANCE = 501
}

struct APIRequest {
    1: string resource,
    2: string method,
    3: string content,
    4: map<string, string> params,
    5: map<string, string> headers,
    6: map<string, string> permanentData
}

struct APIResponse {
    1: Status status,
    2: i32 code,
    3: string message,
    4: string content,
    5: map<string, string> headers,
    6: map<string, string> permanentData,
    7: i64 total
}

service APIService {
    APIResponse call(1: APIRequest request)
}
