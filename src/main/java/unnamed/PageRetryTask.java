package unnamed;

public class PageRetryTask {
}
