package unnamed;

public class DatabaseReadCall {
}
