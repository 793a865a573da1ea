package PrilaTix;

class TagSectionA extends TaggedSection {
}
