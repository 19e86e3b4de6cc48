public class MapEvent {
}
